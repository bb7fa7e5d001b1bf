/*
 * Checks how LicenseRepository refuses activations and validates a stored licence. refusal() runs
 * activate and returns the LicenseException it throws, failing the test if activation succeeds.
 * The server tests point LicenseConfig.serverUrlOverride at a LicenseUpdateStub started with no
 * data, and the @After hook clears the override.
 */
package com.welnonex.mobile.data.license

import LicenseUpdateStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseRepositoryTest {
    private val device = "HS-1A2B-3C4D-5E6F"

    @After
    fun reset() { LicenseConfig.serverUrlOverride = null }

    private fun refusal(code: String): LicenseException = try {
        runBlocking { LicenseRepository.activate(code, device) }
        fail("activation of $code was granted"); throw AssertionError()
    } catch (e: LicenseException) { e }

    @Test
    fun serverRefusalComesBackAsItsReason() {
        val server = LicenseUpdateStub.start(0, emptyMap())
        try {
            LicenseConfig.serverUrlOverride = "http://127.0.0.1:${server.address.port}"
            val e = refusal("AK-1234-5678-9ABC")
            assertTrue(e !is LicenseNetworkException)
            assertEquals("Kode tidak ditemukan. Periksa kembali penulisannya, atau hubungi penjual.", e.message)
            // Pasting the device code itself as the licence code is refused with a message of its
            // own.
            assertTrue(refusal(device).message!!.startsWith("Sepertinya Anda menempel Kode Perangkat"))
        } finally { server.stop(0) }
    }

    @Test
    fun unreachableServerFallsBackToOfflineCheckWhichRefusesAWrongKey() {
        val server = LicenseUpdateStub.start(0, emptyMap())
        val port = server.address.port
        // Stopping the server as soon as its port is known leaves a port with no listener, so the
        // request fails as a network error.
        server.stop(0)
        LicenseConfig.serverUrlOverride = "http://127.0.0.1:$port"
        assertTrue(refusal("AK-0000-0000-0000") is LicenseNetworkException)
    }

    @Test
    fun storedLicenceWithAForgedFieldIsRejected() {
        val json = LicenseRepository.toStorage(License("AK-1111-2222-3333", device, "Budi", "Toko", 1_700_000_000_000))
        assertNotNull(LicenseRepository.fromStorage(json))
        // Changing either the code or the timestamp in the stored JSON makes fromStorage return
        // null, so a stored licence is rejected once either field is altered.
        assertNull(LicenseRepository.fromStorage(json.replace("AK-1111-2222-3333", "AK-1111-2222-4444")))
        assertNull(LicenseRepository.fromStorage(json.replace("1700000000000", "1800000000000")))
    }
}

/*
 * Serves an update from a LicenseUpdateStub HTTP server on a free port and points
 * LicenseConfig.serverUrlOverride at it, so UpdateRepository checks, compares and downloads
 * against that server. The @After hook clears the override. withServer returns the body's result,
 * here the downloaded file, and stops the server in finally even when the body throws.
 */
package com.welnonex.mobile.data

import LicenseUpdateStub
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welnonex.mobile.data.license.LicenseConfig
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRepositoryTest {
    private val dir = Files.createTempDirectory("apk")

    @After
    fun reset() { LicenseConfig.serverUrlOverride = null }

    private fun <T> withServer(version: String, body: () -> T): T {
        val server = LicenseUpdateStub.start(0, mapOf("version" to version, "apk" to "app.apk", "dir" to dir.toString()))
        LicenseConfig.serverUrlOverride = "http://127.0.0.1:${server.address.port}"
        return try { body() } finally { server.stop(0) }
    }

    @Test
    fun newerVersionOnTheServerIsDownloaded() {
        // The 200 000 bytes repeat every 251 values, so a download that is cut short or reordered
        // fails the byte comparison.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        Files.write(dir.resolve("app.apk"), apk)
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // 1.0.100 is newer than the installed 1.0.27 only when compared number by number.
        val file = withServer("1.0.100") {
            runBlocking {
                val info = UpdateRepository.cekVersi()!!
                assertEquals("1.0.100", info.label)
                assertTrue(UpdateRepository.adaPembaruan(info))
                UpdateRepository.unduhApk(ctx, info)!!
            }
        }
        // The saved file is named after the version label, and apkTersedia then finds that same
        // file.
        assertEquals("hotspotku-1.0.100.apk", file.name)
        assertArrayEquals(apk, file.readBytes())
        assertEquals(file, UpdateRepository.apkTersedia(ctx))
    }

    @Test
    fun installedVersionIsNoUpdate() {
        // Offering exactly versiTerpasang must not count as an update.
        val info = withServer(UpdateRepository.versiTerpasang) { runBlocking { UpdateRepository.cekVersi()!! } }
        assertFalse(UpdateRepository.adaPembaruan(info))
    }
}

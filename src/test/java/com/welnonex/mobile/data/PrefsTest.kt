/*
 * Round-trips data through Prefs in a Robolectric application context, reading each save back as
 * the first value of the matching flow. Router sessions, sales and PPP payments must come back
 * equal to what was saved. Passwords stay in SimpleCrypto form and decrypt to the original. The
 * sync and admin settings follow their own clearing and update rules.
 */
package com.welnonex.mobile.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())

    @Test
    fun routerSessionsKeepTheirEncryptedPassword() = runBlocking {
        val s = RouterSession(name = "Kantor", host = "127.0.0.1", port = 18728, user = "admin",
            password = SimpleCrypto.encrypt("rahasia"), identity = "MikroTik", liveReport = "enable")
        prefs.saveSessions(listOf(s))
        prefs.setSelectedSession(s.id)
        val back = prefs.sessions.first().single()
        // Comparing the whole object checks every field at once, identity and liveReport included.
        assertEquals(s, back)
        assertEquals("rahasia", SimpleCrypto.decrypt(back.password))
        assertEquals(s.id, prefs.selectedSessionId.first())
    }

    @Test
    fun salesAndPppPaymentsRoundTrip() = runBlocking {
        val sale = SaleRecord("s1", "2025-03-01", "10:00:00", 2, "1JAM", 5000, 10000, "kasir")
        val pay = PppPaymentRecord("p1", "2025-03-02", "11:00:00", "budi", "10M", "2025-03", 150000, "tunai", true)
        prefs.saveSales(listOf(sale))
        prefs.savePppPayments(listOf(pay))
        assertEquals(listOf(sale), prefs.sales.first())
        assertEquals(listOf(pay), prefs.pppPayments.first())
    }

    @Test
    fun blankSyncCodeClearsThePairingState() = runBlocking {
        prefs.saveSyncKode("K7QMP9X4TRB8WZD2")
        prefs.saveSyncAutoTerima(true)
        prefs.saveSyncLastSeq(7)
        prefs.saveSyncPushTs(1234L)
        prefs.saveSyncLastKirim(99L)
        // An empty code resets syncAutoTerima, syncLastSeq and syncPushTs to false, 0 and 0, but
        // syncLastKirim keeps its 99.
        prefs.saveSyncKode("")
        assertEquals("", prefs.syncKode.first())
        assertEquals(false, prefs.syncAutoTerima.first())
        assertEquals(0, prefs.syncLastSeq.first())
        assertEquals(0L, prefs.syncPushTs.first())
        assertEquals(99L, prefs.syncLastKirim.first())
    }

    @Test
    fun adminNameAndPasswordChangeSeparately() = runBlocking {
        prefs.saveAdmin("hotspotku", "lama123")
        // Setting only the password and then only the user must each leave the other half of
        // saveAdmin's pair in place.
        prefs.setAdminPassword("baru456")
        prefs.setAdminUser("pemilik")
        assertEquals("pemilik", prefs.adminUser.first())
        assertEquals("baru456", SimpleCrypto.decrypt(prefs.adminPasswordEnc.first()))
    }
}

package com.welnonex.mobile.ui

import LicenseUpdateStub
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.welnonex.mobile.data.CustomerPlace
import com.welnonex.mobile.data.FiberNode
import com.welnonex.mobile.data.license.LicenseConfig
import com.welnonex.mobile.util.UserRole
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Screens and AppState rules that need no router: licence, app users, navigation, maps. */
@RunWith(RobolectricTestRunner::class)
class AppScreensTest : RouterScreensSupport() {

    @After
    fun reset() { AppState.keluar(); LicenseConfig.serverUrlOverride = null }


    @Test
    fun activationWithACodeTheServerRefusesShowsTheReasonAndGrantsNoLicence() {
        appReady()
        AppState.license = null
        val server = LicenseUpdateStub.start(0, emptyMap())
        try {
            LicenseConfig.serverUrlOverride = "http://127.0.0.1:${server.address.port}"
            showStack { ActivationScreen() }
            compose.onNodeWithText("Kode lisensi (VC-XXXX-XXXX-XXXX)").performTextInput("AK-1234-5678-9ABC")
            compose.onNodeWithText("Aktifkan").performScrollTo().performClick()
            waitText("Kode tidak ditemukan. Periksa kembali penulisannya, atau hubungi penjual.")
            assertNull(AppState.license)
        } finally { server.stop(0) }
    }

    @Test
    fun kelolaPenggunaAddsAUserAndDeactivatesIt() {
        appReady()
        showStack { KelolaPenggunaScreen() }
        compose.onNodeWithText("Tambah pengguna", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Nama").performTextInput("Sari")
        compose.onNodeWithText("PIN").performTextInput("4321")
        compose.onNodeWithText("Ulangi PIN").performTextInput("4321")
        compose.onNodeWithText("Simpan").performClick()
        compose.waitUntil(WAIT) { AppState.users.any { it.nama == "Sari" } }
        val saved = runBlocking { AppState.prefs!!.users.first() }.single { it.nama == "Sari" }
        assertEquals(UserRole.KASIR to true, saved.role to saved.aktif)

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sari"))
        compose.onNodeWithText("Sari").performClick()
        // The toggle sits low in the dialog, past the small test screen, so it is pressed through
        // its click action rather than a touch.
        compose.onNodeWithText("Nonaktifkan").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(WAIT) { AppState.users.single { it.nama == "Sari" }.aktif.not() }
        assertFalse(runBlocking { AppState.prefs!!.users.first() }.single { it.nama == "Sari" }.aktif)
    }

    @Test
    fun pinUsersAndTheAdminPinGate() = runBlocking {
        appReady()
        assertTrue(AppState.tambahPengguna("Budi", "1234", UserRole.KASIR).first)
        assertFalse(AppState.tambahPengguna("budi", "5678", UserRole.KASIR).first)
        assertTrue(AppState.masuk(null, "1234"))
        assertEquals(UserRole.KASIR, AppState.roleSekarang)

        var opened = false
        AppState.mintaPinAdmin("Pengaturan") { opened = true }
        assertFalse(AppState.jawabPinAdmin("1234"))
        assertFalse(opened)
        // The owner account made from the default admin password has PIN 0000.
        assertTrue(AppState.jawabPinAdmin("0000"))
        assertTrue(opened)

        AppState.ubahPengguna(AppState.users.single { it.nama == "Budi" }.id, aktif = false)
        AppState.keluar()
        assertFalse(AppState.masuk(null, "1234"))
    }

    @Test
    fun navigationStackKeepsItsBaseScreen() {
        AppState.resetTo(Screen.Dashboard)
        AppState.push(Screen.Users)
        AppState.push(Screen.AddUser)
        assertEquals(Screen.AddUser, AppState.current)
        repeat(3) { AppState.pop() }
        assertEquals(listOf<Screen>(Screen.Dashboard), AppState.stack)
    }

    @Test
    fun mapScreensListTheirCustomersAndNodes() {
        // The map itself is a WebView page; Robolectric loads no page, so only the lists under it
        // are checked.
        appReady()
        AppState.addCustomer(CustomerPlace(name = "Bu Ani", phone = "0812", lat = -6.2, lon = 106.8))
        AppState.addFiberNode(FiberNode(name = "ODP-Melati", lat = -6.21, lon = 106.81, capacity = 8, used = 3))
        AppState.push(Screen.CustomerMap)
        showStack { if (it == Screen.NetworkMap) NetworkMapScreen() else CustomerMapScreen() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Bu Ani"))
        AppState.push(Screen.NetworkMap)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("ODP-Melati"))
        compose.onNodeWithText("5 port kosong").assertExists()
    }
}

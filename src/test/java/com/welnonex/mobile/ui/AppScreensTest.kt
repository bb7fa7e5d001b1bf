package com.welnonex.mobile.ui

import LicenseUpdateStub
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.platform.LocalView
import androidx.core.view.children
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.welnonex.mobile.AppRoot
import com.welnonex.mobile.data.AppUser
import com.welnonex.mobile.data.CustomerPlace
import com.welnonex.mobile.data.FiberNode
import com.welnonex.mobile.data.FiberNodeType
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Screens and AppState rules that need no router: licence, app users, navigation, maps. */
@RunWith(RobolectricTestRunner::class)
class AppScreensTest : RouterScreensSupport() {

    @After
    fun reset() {
        AppState.keluar(); LicenseConfig.serverUrlOverride = null
        // The map tests' customers and nodes outlive the test's application in AppState.
        AppState.customers.clear(); AppState.fiberNodes.clear()
    }


    /**
     * Waits until AppState's users pass [check]. The app replaces that list (clear, then add) on
     * the thread its save resumed on, so a read torn by the replacement is tried again.
     */
    private fun usersHold(check: (List<AppUser>) -> Boolean) =
        compose.waitUntil(WAIT) { runCatching { check(AppState.users.toList()) }.getOrDefault(false) }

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
    fun kelolaPenggunaAddsRenamesAndDeactivatesAUser() {
        appReady()
        showStack { KelolaPenggunaScreen() }
        compose.onNodeWithText("Tambah pengguna", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Nama").performTextInput("Sari")
        compose.onNodeWithText("PIN").performTextInput("43")
        compose.onNodeWithText("Ulangi PIN").performTextInput("43")
        compose.onNodeWithText("Simpan").performClick()
        // A refused PIN tells why and keeps the dialog open for another try.
        compose.waitUntil(WAIT) { AppState.message == "PIN harus 4–8 angka" }
        compose.onNodeWithText("PIN").performTextReplacement("4321")
        compose.onNodeWithText("Ulangi PIN").performTextReplacement("4321")
        compose.onNodeWithText("Simpan").performClick()
        usersHold { u -> u.any { it.nama == "Sari" } }
        val saved = runBlocking { AppState.prefs!!.users.first() }.single { it.nama == "Sari" }
        assertEquals(UserRole.KASIR to true, saved.role to saved.aktif)

        // Renamed with the PIN left empty: the name changes, the PIN stays.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sari"))
        compose.onNodeWithText("Sari").performClick()
        compose.onNodeWithText("Nama").performTextReplacement("Sari Dewi")
        compose.onNodeWithText("Perbarui").performClick()
        usersHold { u -> u.any { it.nama == "Sari Dewi" } }
        assertEquals(saved.pinHash, AppState.users.single { it.nama == "Sari Dewi" }.pinHash)

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sari Dewi"))
        compose.onNodeWithText("Sari Dewi").performClick()
        // The toggle sits low in the dialog, past the small test screen, so it is pressed through
        // its click action rather than a touch.
        compose.onNodeWithText("Nonaktifkan").performSemanticsAction(SemanticsActions.OnClick)
        usersHold { u -> u.single { it.nama == "Sari Dewi" }.aktif.not() }
        assertFalse(runBlocking { AppState.prefs!!.users.first() }.single { it.nama == "Sari Dewi" }.aktif)
    }

    @Test
    fun crashReportIsSharedThroughTheChooser() {
        appReady()
        // AppState outlives each test's application and keeps the one of the test that started it;
        // the dialog shares from AppState's context, so for this test that is this test's application.
        val app = ApplicationProvider.getApplicationContext<Application>()
        val appContext = AppState::class.java.getDeclaredField("appContext").apply { isAccessible = true }
        val kept = appContext.get(null)
        appContext.set(null, app)
        try {
            show { AppRoot("Pesan : boom") {} }
            while (shadowOf(app).nextStartedActivity != null) Unit
            compose.onNodeWithText("Bagikan").performClick()
            compose.waitForIdle()
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
            assertTrue(chooser!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        } finally { appContext.set(null, kept) }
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

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun mapsRetryAStalledPageFocusOnceReadyAndRedrawEdits() {
        appReady()
        val odc = FiberNode(name = "ODC-Induk", type = FiberNodeType.ODC, lat = -6.22, lon = 106.82)
        val odp = FiberNode(name = "ODP-Melati", lat = -6.21, lon = 106.81, dari = odc.id)
        AppState.addFiberNode(odc)
        AppState.addFiberNode(odp)
        val tini = CustomerPlace(name = "Bu Tini", lat = -6.2, lon = 106.8, hubId = odp.id)
        AppState.addCustomer(tini)
        AppState.push(Screen.CustomerMap)
        var root: View? = null
        show { root = LocalView.current; if (AppState.current == Screen.NetworkMap) NetworkMapScreen() else CustomerMapScreen() }
        fun web() = generateSequence(listOf(root!!)) { vs -> vs.flatMap { (it as? ViewGroup)?.children ?: emptySequence() }.ifEmpty { null } }
            .flatten().filterIsInstance<WebView>().single()
        fun ready() {
            val bridge = shadowOf(web()).getJavascriptInterface("Android")
            bridge.javaClass.getMethod("onReady").apply { isAccessible = true }.invoke(bridge)
            compose.waitForIdle()
        }
        fun scripts() = Shadow.extract<RecordingWebView>(web()).scripts

        // A customer tapped before the page is ready is focused once it is.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Bu Tini"))
        compose.onNodeWithText("Bu Tini").performSemanticsAction(SemanticsActions.OnClick)
        // Robolectric finishes no page: after 3 s the map says so, and a retry gets 3 s more.
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText("Coba Lagi").performClick()
        compose.onNodeWithText("Coba Lagi").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText("Coba Lagi").assertExists()
        ready()
        assertTrue(scripts().toString(), "focusMarker(-6.2, 106.8, 17);" in scripts())

        // Moving the customer to another hub keeps the counts; the link is drawn anew.
        AppState.updateCustomer(tini.copy(hubId = odc.id))
        compose.waitForIdle()
        assertTrue(scripts().any { "Bu Tini → ODC ODC-Induk" in it })

        // Renaming a node redraws the fibre route from it.
        AppState.push(Screen.NetworkMap)
        compose.waitForIdle()
        ready()
        AppState.updateFiberNode(odc.copy(name = "ODC-Pusat"))
        compose.waitForIdle()
        assertTrue(scripts().any { "ODC ODC-Pusat → ODP ODP-Melati" in it })
    }
}

/** Keeps every script a WebView is given, where Robolectric's keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

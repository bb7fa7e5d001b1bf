/*
 * Drives the real MainActivity under Robolectric against a RouterOsStub server to check login,
 * router connection, back navigation and cashier sign-out. Each test starts licensed and signed
 * out, with no saved sessions and known admin credentials. Each test ends by clearing the licence,
 * signing out, and waiting until the app's single router connection is free before the server
 * stops. The rule order puts AppHost's setup before the compose rule launches the activity.
 */
package com.welnonex.mobile

import RouterOsStub
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SimpleCrypto
import com.welnonex.mobile.data.license.License
import com.welnonex.mobile.ui.AppState
import com.welnonex.mobile.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppRoot through the real MainActivity: licence, login, router, Dashboard, and the back button. */
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Set by loginAndConnect so that reset can stop the server afterwards. It stays null in a test
     * that never connects.
     */
    private var router: RouterOsStub? = null

    @Before
    fun licensedAndSignedOut() {
        // Waits up to 30 seconds for AppState.ready before the test changes any app state.
        app.waitUntil(30_000) { AppState.ready }
        // The licence state is set by test code; nothing in the app sets it without the server.
        AppState.license = License("AK-UJI", AppState.deviceCode, "Uji", "Toko Uji", 0L)
        AppState.keluar()
        AppState.goToSessions()
        // Every saved session is removed, so the sessions screen lists only the router a test adds
        // itself.
        AppState.sessions.forEach { AppState.removeSession(it) }
        // Both username and password are hotspotku. The second call receives the password already
        // passed through SimpleCrypto.encrypt.
        runBlocking { AppState.prefs!!.saveAdmin("hotspotku", "hotspotku") }
        AppState.setAdminFromBackup("hotspotku", SimpleCrypto.encrypt("hotspotku"))
    }

    /** Signs out, then waits until a router call still running is done with the app's one connection. */
    @After
    fun reset() {
        // The selected router is captured before signing out, so the wait below uses the session
        // the test was connected to.
        val s = AppState.selected
        AppState.license = null
        AppState.keluar()
        AppState.goToSessions()
        // The wait happens only when a router was selected. It polls connectionFree for up to 30
        // seconds, and only then is the server stopped.
        s?.let { app.waitUntil(30_000) { connectionFree(it) } }
        router?.stop()
    }

    /**
     * Substring match over all semantics nodes. It is true if any node's text contains the given
     * text, so "Warung" also matches a longer label that includes it.
     */
    private fun shown(text: String) = app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Requires a set-text action, so it finds the input field carrying the label rather than other
     * text with the same words.
     */
    private fun field(label: String) = app.onNode(hasText(label) and hasSetTextAction())

    /** Admin login, then the router "Warung" (the stand-in) tapped on the sessions screen. */
    private fun loginAndConnect() {
        // Port 0 lets the server choose a free port, which is read back through port(). The server
        // accepts admin/pw and answers the identity query with Router-Uji.
        val stub = RouterOsStub.start(0, "admin", "pw", "/system/identity name=Router-Uji\n")
        router = stub
        AppState.upsertSession(RouterSession(name = "Warung", host = "127.0.0.1", port = stub.port(), user = "admin",
            password = SimpleCrypto.encrypt("pw")))
        // Scrolls before each click, because the target may lie below the visible part of the
        // login form.
        app.onNodeWithText("Masuk dengan username & password admin").performScrollTo().performClick()
        field("Username").performTextInput("hotspotku")
        field("Password").performTextInput("hotspotku")
        app.onNodeWithText("Masuk").performScrollTo().performClick()
        // The router name appears once login reaches the sessions screen. Seeing Router-Uji
        // afterwards shows the connection succeeded and the dashboard is showing the router's
        // identity.
        app.waitUntil(10_000) { shown("Warung") }
        app.onNodeWithText("Warung").performClick()
        app.waitUntil(30_000) { shown("Router-Uji") }
    }

    private fun back() {
        // The back dispatcher is called on the UI thread, and waitForIdle lets the resulting state
        // changes settle before the asserts.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
    }

    @Test
    fun loginRouterDashboardThenBackPopsReturnsToTheDashboardAndExitsOnTheSecondPress() {
        loginAndConnect()
        // A fresh connection leaves exactly one screen on the stack.
        assertEquals(listOf(Screen.Dashboard), AppState.stack)

        // Pushing Settings and pressing back pops only that screen.
        AppState.push(Screen.Settings)
        back()
        assertEquals(listOf(Screen.Dashboard), AppState.stack)

        // resetTo leaves Settings as the only screen. Back from it still returns to the Dashboard
        // instead of leaving the app.
        AppState.resetTo(Screen.Settings)
        back()
        assertEquals(listOf(Screen.Dashboard), AppState.stack)

        // On the Dashboard, the first back press only shows the exit hint and keeps the activity.
        // The second press finishes it.
        back()
        app.waitUntil(5_000) { shown("Tekan sekali lagi untuk keluar") }
        assertFalse(app.activity.isFinishing)
        back()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun adminPasswordLoginIsTheAdminAndACashierSignsOutFromTheDrawerOnlyWithTheAdminPin() {
        loginAndConnect()
        // Opens the drawer through the button whose content description is Menu.
        app.onNodeWithContentDescription("Menu").performClick()
        // The drawer's list: its header at the top, its last group once scrolled down.
        val drawer = app.onNode(hasScrollToNodeAction() and
            (hasAnyDescendant(hasText("Kontrol router dari HP")) or hasAnyDescendant(hasText("Laporan"))))
        // performScrollToNode fails when no Pengaturan entry exists. This checks that the admin
        // password login shows that entry.
        drawer.performScrollToNode(hasText("Pengaturan"))

        // Switches the signed-in user to a cashier account while the router session stays open.
        signInKasir("kasir-root", "2468")
        drawer.performScrollToNode(hasText("Keluar"))
        app.onNodeWithText("Keluar").performClick()
        // For a cashier, Keluar asks for the admin PIN instead of signing out at once, so the app
        // is still logged in.
        app.waitUntil(5_000) { shown("Pin admin diperlukan") }
        assertTrue(AppState.loggedIn)
        // Once PIN 0000 is confirmed, the app signs out and the admin login option appears again.
        field("PIN Admin").performTextInput("0000")
        app.onNodeWithText("Konfirmasi").performClick()
        app.waitUntil(10_000) { shown("Masuk dengan username & password admin") }
        assertFalse(AppState.loggedIn)
    }
}

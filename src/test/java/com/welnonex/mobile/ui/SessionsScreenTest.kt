/*
 * Checks the router sessions screen. One test adds a router through the form, connects to it and
 * checks that the dashboard and the saved session pick up the router's identity. The other saves a
 * session with a wrong password and checks the connection diagnostics: the network step passes,
 * the login step fails, and no session is selected.
 */
package com.welnonex.mobile.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionsScreenTest : CoreScreensSupport() {
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun addedRouterConnectsAndTheDashboardShowsItsIdentity() {
        freshApp()
        val port = startRouter("/system/identity name=Router-Uji\n")
        // Once a session is selected, the host switches to the dashboard.
        show { if (AppState.selected == null) SessionsScreen() else DashboardScreen() }

        compose.onNodeWithContentDescription("Tambah router").performClick()
        field("Nama Session").performTextInput("Warung")
        field("IP MikroTik").performTextInput("127.0.0.1")
        field("Port API").performTextInput(port.toString())
        field("Password").performTextInput("pw")
        compose.onNodeWithText("Simpan").performClick()

        compose.onNodeWithText("Warung").performClick()
        waitText("Router-Uji", substring = true)
        // Text from " (port" on is cut off, so the port number does not affect the check.
        assertEquals("Terhubung ke Warung", AppState.message?.substringBefore(" (port"))
        assertEquals(listOf("Router-Uji"), AppState.sessions.map { it.identity })
    }

    @Test
    fun wrongPasswordListsTheFailedLoginStep() {
        freshApp()
        val port = startRouter()
        AppState.upsertSession(session("Kantor", port, password = "keliru"))
        show { SessionsScreen() }

        compose.onNodeWithText("Kantor").performClick()
        // The diagnostics get a longer wait than WAIT.
        compose.waitUntil(60_000) { shown("Diagnostik koneksi Kantor") }
        compose.onNodeWithText("✗ Login RouterOS (user admin, port $port)").assertExists()
        compose.onNodeWithText("✓ Jangkauan jaringan (127.0.0.1:$port)").assertExists()
        // A failed login leaves no router selected.
        assertNull(AppState.selected)
    }
}

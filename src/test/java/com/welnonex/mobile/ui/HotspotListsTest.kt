/*
 * Checks the long-press menu actions on the active, host, cookie and scheduler lists, and a port
 * reachability test. One test seeds one row per list; act pushes a screen into AppState, and the
 * showStack lambda turns that into the matching composable. It then long-presses the row and picks
 * the action. After each action, waitRows polls until the router shows the effect, so the four
 * actions run one after another over one session.
 */
package com.welnonex.mobile.ui

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotspotListsTest : RouterScreensSupport() {


    /** Opens [screen], long-presses the row titled [title] and picks [action] from its menu. */
    private fun act(screen: Screen, title: String, action: String) {
        // Pushing into AppState is enough, because showStack composes whatever screen is current.
        AppState.push(screen)
        waitText(title)
        compose.onNodeWithText(title).performTouchInput { longClick() }
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun listActionsKickBypassDeleteCookieAndDisableScheduler() {
        routerSession(
            "/ip/hotspot/active user=rina42 address=10.5.50.12 mac-address=AA:BB:CC:DD:EE:01 server=hotspot1 uptime=12m40s\n" +
                "/ip/hotspot/host mac-address=AA:BB:CC:DD:EE:02 address=10.5.50.13 to-address=10.5.50.13 server=hotspot1\n" +
                "/ip/hotspot/cookie user=sari mac-address=AA:BB:CC:DD:EE:03 domain=login.warung expires-in=2d\n" +
                "/system/scheduler name=cek-harian interval=1d on-event=\":log info cek\"\n"
        )
        // Screens not mapped here draw nothing.
        showStack {
            when (it) {
                Screen.Active -> HotspotActiveScreen()
                Screen.Hosts -> HostsScreen()
                Screen.Cookies -> CookiesScreen()
                Screen.Scheduler -> SchedulerScreen()
                else -> {}
            }
        }
        act(Screen.Active, "rina42", "Kick / Putuskan")
        waitRows("/ip/hotspot/active") { it.isEmpty() }

        act(Screen.Hosts, "AA:BB:CC:DD:EE:02", "Bypass / Binding")
        waitRows("/ip/hotspot/ip-binding") { it.isNotEmpty() }
        // Binding a host copies its MAC and address into one ip-binding row with type bypassed.
        val b = rows("/ip/hotspot/ip-binding").single()
        assertEquals(listOf("AA:BB:CC:DD:EE:02", "10.5.50.13", "bypassed"), listOf(b["mac-address"], b["address"], b["type"]))

        act(Screen.Cookies, "sari", "Hapus cookie")
        waitRows("/ip/hotspot/cookie") { it.isEmpty() }

        act(Screen.Scheduler, "cek-harian", "Disable")
        // The first wait checks the router and the second checks that the list redrew with the new
        // state.
        waitRows("/system/scheduler", "?name" to "cek-harian") { it.single()["disabled"] == "true" }
        waitText("DISABLED")
    }

    @Test
    fun pingTestReachesTheRouterPort() {
        // The session's port is kept to build the exact reachability message expected below.
        val s = routerSession()
        showStack { PingTestScreen() }
        waitText("Tes Satu Port")
        compose.onNodeWithText("Tes Satu Port").performClick()
        waitText("\u2713 Host 127.0.0.1:${s.port} dapat dijangkau", substring = true)
    }
}

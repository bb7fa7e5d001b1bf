/*
 * Exercises the hotspot users, profiles, quick print, leases, interfaces, traffic and reboot
 * screens against the router seeded from stubs/router-seed.txt, with an admin signed in by
 * HotspotScreensSupport. users() reads the hotspot users back through WelnonexRepository, and rows
 * reads raw router paths, so each test checks the router's state and not just the screen. The
 * counts below come from that seed: five users (k7m2, p9x4, rina42, dodi, lama01) and three
 * profiles (default, 1jam, 1hari). waitFor polls each condition because the screens load and save
 * asynchronously.
 */
package com.welnonex.mobile.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.welnonex.mobile.signInKasir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HotspotScreensTest : HotspotScreensSupport() {

    /**
     * Only a node inside a dialog matches, so the confirm button is clicked and not the screen
     * button with the same label.
     */
    private fun confirmInDialog(label: String) =
        compose.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun usersFilteredByBatch() {
        show { HotspotUsersScreen() }
        waitText("rina42", substring = true)
        // The batch chip carries its count beside the label.
        compose.onNode(hasText("05/03/2025 · 1jam - batch1") and hasText("2")).performClick()
        // rina42 vanishing proves the filter took effect; the batch members k7m2 and p9x4 remain
        // and dodi is hidden.
        waitFor { compose.onAllNodes(hasText("rina42")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("k7m2").assertExists()
        compose.onNodeWithText("p9x4").assertExists()
        compose.onNodeWithText("dodi").assertDoesNotExist()
    }

    @Test
    fun bulkDeleteRemovesExactlyTheSelectedUsers() {
        show { HotspotUsersScreen() }
        waitText("k7m2", substring = true)
        // The long-press menu's "Pilih" starts selection with k7m2, and the tap on rina42 adds it,
        // giving "2 dipilih".
        compose.onNodeWithText("k7m2").performTouchInput { longClick() }
        compose.onNodeWithText("Pilih").performClick()
        compose.onNodeWithText("rina42").performClick()
        compose.onNodeWithText("2 dipilih").assertExists()
        compose.onNodeWithText("Hapus").performClick()
        confirmInDialog("Hapus")
        // The five seeded users drop to three, and the set below shows exactly the two chosen ones
        // were removed.
        waitFor { users().size == 3 }
        assertEquals(setOf("p9x4", "dodi", "lama01"), users().map { it.name }.toSet())
    }

    @Test
    fun exportCsvHoldsTheRows() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        show { HotspotUsersScreen() }
        waitText("k7m2", substring = true)
        compose.onNodeWithContentDescription("Export CSV").performClick()
        var started: Intent? = null
        // The export starts a chooser, so the CSV is read from the EXTRA_TEXT of the Intent
        // wrapped in its EXTRA_INTENT.
        waitFor { started = shadowOf(app).nextStartedActivity; started != null }
        val csv = started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val lines = csv.trim().lines()
        assertEquals("no,username,password,profile,server,uptime,bytes-in,bytes-out,comment", lines[0])
        // Six lines: the header plus one per seeded user.
        assertEquals(6, lines.size)
        // dodi is the fourth row, with its password, profile 1hari, zero counters and its comment.
        assertTrue(lines.contains("4,dodi,58210,1hari,all,0s,0,0,up-05/03/2025 : 1hari - langganan"))
    }

    @Test
    fun aCashierTapsAUserAndEditsItAfterTheAdminPin() {
        // With this account, tapping a user asks for the admin PIN first; 0000 is the admin PIN
        // that HotspotScreensSupport signs in with.
        signInKasir("kasir-hs", "2468")
        AppState.resetTo(Screen.Users)
        show { MainScaffold() }
        waitText("rina42")
        compose.onNodeWithText("rina42").performClick()
        compose.onNode(hasText("PIN Admin") and hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Konfirmasi").performClick()
        waitFor { AppState.current == Screen.EditUser }
        waitText("Reset")
        // The lack of the "Tidak punya akses" text confirms the PIN granted the edit.
        compose.onNodeWithText("Tidak punya akses").assertDoesNotExist()
    }

    @Test
    fun editSavesAChangedProfile() {
        // EditUserScreen edits AppState.editingHotspotUser, so it is set before the screen is
        // shown.
        AppState.editingHotspotUser = users().single { it.name == "dodi" }
        show { EditUserScreen() }
        // dodi's current profile 1hari has to show before its picker can be opened.
        waitFor { compose.onAllNodes(hasText("1hari")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("1hari").performClick()
        waitText("1jam", substring = true)
        compose.onNodeWithText("1jam").performClick()
        compose.onNodeWithText("Simpan").performScrollTo().performClick()
        waitFor { users().single { it.name == "dodi" }.profile == "1jam" }
        // Changing only the profile leaves the stored password as it was.
        assertEquals("58210", users().single { it.name == "dodi" }.password)
    }

    @Test
    fun resetClearsLimitUptime() {
        AppState.editingHotspotUser = users().single { it.name == "rina42" }
        show { EditUserScreen() }
        compose.onNodeWithText("Reset").performScrollTo().performClick()
        confirmInDialog("Reset")
        // Reset sets limitUptime to "0" and uptime back to "0s".
        waitFor { users().single { it.name == "rina42" }.limitUptime == "0" }
        assertEquals("0s", users().single { it.name == "rina42" }.uptime)
    }

    @Test
    fun profileAddEditAndDelete() {
        AppState.resetTo(Screen.Profiles)
        show {
            when (AppState.current) {
                Screen.AddProfile -> AddProfileScreen()
                Screen.EditProfile -> EditProfileScreen()
                else -> UserProfilesScreen()
            }
        }
        // Three seeded profiles; the added 3jam brings it to four.
        waitText("3 profile", substring = true)
        compose.onNodeWithText("Tambah", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Nama Profile").performTextInput("3jam")
        compose.onNodeWithText("Simpan Profile").performScrollTo().performClick()
        waitText("4 profile", substring = true)
        assertTrue(rows("/ip/hotspot/user/profile").any { it["name"] == "3jam" })
        // Cards: the built-in default, then the seed's 1jam.
        compose.onAllNodes(hasText("Edit"))[1].performScrollTo().performClick()
        compose.onNodeWithText("Rate Limit (2M/5M)").performTextClearance()
        compose.onNodeWithText("Rate Limit (2M/5M)").performTextInput("3M/3M")
        compose.onNodeWithText("Simpan Perubahan").performScrollTo().performClick()
        waitFor { rows("/ip/hotspot/user/profile").single { it["name"] == "1jam" }["rate-limit"] == "3M/3M" }
        waitText("4 profile", substring = true)
        // Index 1 is still the 1jam card, since the list order stays default first.
        compose.onAllNodes(hasText("Hapus"))[1].performScrollTo().performClick()
        confirmInDialog("Hapus")
        waitFor { rows("/ip/hotspot/user/profile").none { it["name"] == "1jam" } }
        // Only 1jam is removed; default, 1hari and the new 3jam remain.
        assertEquals(setOf("default", "1hari", "3jam"), rows("/ip/hotspot/user/profile").map { it["name"] }.toSet())
    }

    @Test
    fun quickPrintCreatesOneUser() {
        show { QuickUserScreen() }
        waitText("1jam", substring = true)
        compose.onNodeWithText("1jam").performClick()
        // One tap on a profile makes exactly one user, five becoming six, and last() is that new
        // user.
        waitFor { users().size == 6 }
        val made = users().last()
        assertTrue(made.name.startsWith("qp"))
        assertEquals("1jam" to "vc-quick", made.profile to made.comment)
        waitText(made.name, substring = true)
    }

    @Test
    fun dhcpLeasesListed() {
        show { DhcpLeasesScreen() }
        waitText("10.5.50.12", substring = true)
        compose.onNodeWithText("hp-rina").assertExists()
        compose.onNodeWithText("AA:BB:CC:DD:EE:01").assertExists()
    }

    @Test
    fun togglingAnInterfaceFlipsDisabledOnTheRouter() {
        show { InterfacesScreen() }
        waitText("ether2", substring = true)
        compose.onNodeWithText("ether2").performTouchInput { longClick() }
        compose.onNodeWithText("Disable").performClick()
        waitFor { rows("/interface").single { it["name"] == "ether2" }["disabled"] == "true" }
        // Exactly one DISABLED label means only ether2 changed.
        waitFor { compose.onAllNodes(hasText("DISABLED")).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun trafficShowsTheRouterRates() {
        show { TrafficMonitorScreen() }
        // The seeded interface rates are shown as kbps and Mbps with two decimals.
        waitText("380.00 kbps", substring = true)
        waitText("2.45 Mbps", substring = true)
        compose.onNodeWithText("ether1").assertExists()
    }

    @Test
    fun rebootSendsSystemReboot() {
        show { RebootScreen() }
        compose.onNodeWithText("Reboot Router").performClick()
        confirmInDialog("Reboot")
        waitText("Perintah reboot dikirim", substring = true)
        // The reboot request shows up as a router log entry credited to admin.
        assertTrue(rows("/log").any { it["message"] == "system reboot by admin" })
    }
}

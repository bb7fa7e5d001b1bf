/*
 * Drives the billing automation, isolir template, router backup and export, and PPPoE offline
 * screens in Robolectric, then checks the rows each UI action leaves on the router. Every test
 * begins with routerSession, which here seeds identity R1, reports version 7.16.2 and signs the
 * owner in with PIN 0000; show then composes the screen. The screens write to the router
 * asynchronously, so waitRows polls until a path's rows meet a predicate, and only then does rows
 * read them for exact assertions. scrollClick acts only on nodes outside dialogs and dialogButton
 * only on nodes inside one, because confirm dialogs repeat the labels of the buttons that open
 * them.
 */
package com.welnonex.mobile.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingIsolirBackupScreensTest : PppReportScreensSupport() {
    /**
     * The one name that both the script and the scheduler entry get from the install, so every
     * lookup filters on "?name" to see only this pair.
     */
    private val billing = "Auto-Isolir-Billing"

    @Test
    fun billingAutomationInstallsTogglesAndUninstalls() {
        routerSession()
        show { BillingAutomationScreen() }
        // "BELUM ADA" shows only before anything is installed, so waiting for it makes sure the
        // first load has finished before the install click.
        waitText("BELUM ADA")
        scrollClick("Instal / Ubah Masa Tenggang")
        // singleOrNull gives null for zero or duplicate rows, so this wait passes only when
        // exactly one scheduler entry exists and it is enabled; a second install would keep it
        // failing.
        waitRows("/system/scheduler", "?name" to billing) { it.singleOrNull()?.get("disabled") == "false" }
        assertEquals("1d", rows("/system/scheduler", "?name" to billing).single()["interval"])
        // The grace value of 3 is written into the script source; the !! makes a missing source
        // fail with an exception rather than pass.
        assertTrue(rows("/system/script", "?name" to billing).single()["source"]!!.contains(":local grace 3"))

        // The toggle label changes only after the screen reloads the new state, so clicking
        // earlier could hit the old button.
        waitText("Matikan Jadwal")
        scrollClick("Matikan Jadwal")
        waitRows("/system/scheduler", "?name" to billing) { it.singleOrNull()?.get("disabled") == "true" }

        // Seeing "Aktifkan Jadwal" proves the screen has read the disabled state back before the
        // uninstall starts.
        waitText("Aktifkan Jadwal")
        scrollClick("Uninstall Billing Automation")
        dialogButton("Hapus").performClick()
        // Uninstall has to remove both the script and the scheduler entry; each is checked on its
        // own.
        waitRows("/system/script", "?name" to billing) { it.isEmpty() }
        waitRows("/system/scheduler", "?name" to billing) { it.isEmpty() }
    }

    @Test
    fun isolirTemplateInstallPushesTheProxyAndProfileSetup() {
        // A profile-isolir is seeded so the install has a PPP profile on which to set on-up.
        routerSession("/ppp/profile name=profile-isolir\n")
        show { IsolirTemplateScreen() }
        waitText("Informasi Pembayaran")
        // Matching on the label and a set-text action selects the editable field and not a plain
        // text with the same words.
        compose.onNode(hasText("Nama Bank") and hasSetTextAction()).performTextInput("BANK-UJI")
        scrollClick("Pasang / Perbarui di Router")
        // The NAT row appears part way through the install, so the result heading is awaited as
        // well before the other paths are read.
        waitRows("/ip/firewall/nat") { it.isNotEmpty() }
        waitText("Hasil Pemasangan")
        assertEquals("true", rows("/ip/proxy").single()["enabled"])
        assertEquals("dstnat" to "redirect", rows("/ip/firewall/nat").single().let { it["chain"] to it["action"] })
        assertEquals("deny", rows("/ip/proxy/access").single()["action"])
        assertTrue(rows("/ppp/profile", "?name" to "profile-isolir").single()["on-up"]!!.isNotBlank())
        // The bank name typed above ends up inside the webproxy/error.html file written on the
        // router.
        assertTrue(rows("/file", "?name" to "webproxy/error.html").single()["contents"]!!.contains("BANK-UJI"))
    }

    @Test
    fun routerBackupSavesListsAndRestores() {
        // budi is the only secret when the backup is taken.
        routerSession("/ppp/secret name=budi password=x\n")
        show { RouterBackupScreen() }
        waitText("Belum ada file backup di router")
        scrollClick("Backup")
        waitRows("/file") { f -> f.any { it["name"]!!.endsWith(".backup") } }
        waitText("BACKUP")

        // A second secret is added after the backup, and the count of 2 proves it is there, so
        // that its absence after restore shows the backup really loaded.
        routerCmd("/ppp/secret/add", "name" to "baru")
        assertEquals(2, rows("/ppp/secret").size)
        scrollClick("Pulihkan")
        // Without the reboot the list comes back once the configuration is loaded.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        dialogButton("Pulihkan").performClick()
        // The list must equal exactly ["budi"]: the restore has to drop baru and keep budi.
        waitRows("/ppp/secret") { it.map { r -> r["name"] } == listOf("budi") }
    }

    @Test
    fun routerExportShowsTheScriptAndTheFileCanBeDeleted() {
        routerSession()
        show { RouterBackupScreen() }
        waitText("Belum ada file backup di router")
        scrollClick("Export .rsc")
        waitText("Export siap disimpan")
        waitRows("/file") { f -> f.any { it["name"]!!.endsWith(".rsc") } }
        waitText("RSC")

        // scrollClick skips dialog nodes, so this clicks the file row's Hapus, and the dialog's
        // own Hapus confirms.
        scrollClick("Hapus")
        dialogButton("Hapus").performClick()
        // An empty /file shows that the exported .rsc was the only file and is now gone.
        waitRows("/file") { it.isEmpty() }
    }

    @Test
    fun pppoeOfflineListsEnabledSecretsThatAreNotConnected() {
        // Three secrets cover the cases: offline1 is enabled with no active entry, online1 has
        // one, and mati1 is disabled.
        routerSession("""
            /ppp/secret name=offline1 password=x
            /ppp/secret name=online1 password=x
            /ppp/secret name=mati1 password=x disabled=yes
            /ppp/active name=online1 address=10.10.10.2
        """.trimIndent())
        show { PppOfflineScreen() }
        // Waiting for offline1 first proves the list has loaded; otherwise the two
        // assertDoesNotExist checks would also pass on an empty screen.
        waitText("offline1")
        compose.onNodeWithText("online1").assertDoesNotExist()
        compose.onNodeWithText("mati1").assertDoesNotExist()
    }
}

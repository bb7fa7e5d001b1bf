/*
 * Drives the PPP profile, active-session, PPPoE server, isolation, billing, guide and accounting
 * screens in Compose under Robolectric, with the router seeded by PppScreensSupport.seed() before
 * each test. Each test clicks through a screen and then polls with waitFor or waitText, because
 * screen actions reach the router asynchronously. Results are checked on the router's rows, read
 * over the test's own connection, or on AppState. The accounting tests clear AppState's lists
 * first, so the totals and counts they check start from zero.
 */
package com.welnonex.mobile.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PPP, billing and accounting screens against the router stand-in. */
@RunWith(RobolectricTestRunner::class)
class PppScreensTest : RouterScreensSupport() {
    /**
     * useRouter also readies AppState and selects the seeded router, so every screen starts
     * connected to it.
     */
    @Before
    fun start() { useRouter(PppScreensSupport.seed()) }

    /**
     * single throws on zero or several matching rows, so each lookup also asserts that the secret
     * exists exactly once.
     */
    private fun secret(name: String) = rows("/ppp/secret").single { it["name"] == name }
    /**
     * Requiring a click action skips plain text with the same label, and onFirst settles any
     * remaining ties.
     */
    private fun chip(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst()
    /**
     * onNode needs exactly one scrollable container; the scroll throws when no node containing
     * text (as a substring) can be reached.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun profileAddDisableDelete() {
        show { PppProfilesScreen() }
        waitText("paket-10M")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Nama").performTextInput("paket-50M")
        compose.onNodeWithText("Rate Limit").performTextInput("50M/50M")
        compose.onNodeWithText("Simpan").performClick()
        waitFor { rows("/ppp/profile").any { it["name"] == "paket-50M" && it["rate-limit"] == "50M/50M" } }

        // The new row may not be listed yet, so the throwing scroll is retried until it succeeds.
        waitFor { runCatching { scrollTo("paket-50M") }.isSuccess }
        compose.onNodeWithText("paket-50M").performTouchInput { longClick() }
        compose.onNodeWithText("Disable").performClick()
        // The router reports the disabled flag as the string "true".
        waitFor { rows("/ppp/profile").single { it["name"] == "paket-50M" }["disabled"] == "true" }

        // Waiting for the DISABLED badge makes the next long press act on the refreshed row.
        waitText("DISABLED")
        compose.onNodeWithText("paket-50M").performTouchInput { longClick() }
        compose.onNodeWithText("Hapus profile").performClick()
        waitFor { rows("/ppp/profile").none { it["name"] == "paket-50M" } }
    }

    @Test
    fun kickActiveSession() {
        show { PppActiveScreen() }
        waitText("budi")
        compose.onNodeWithText("budi").performTouchInput { longClick() }
        compose.onNodeWithText("Putuskan").performClick()
        // The seed holds one active session, budi's, so an empty list means it was dropped.
        waitFor { rows("/ppp/active").isEmpty() }
    }

    @Test
    fun pppoeServersListed() {
        show { PppServersScreen() }
        waitText("pppoe-server1")
        // The seed's pppoe-server1 runs on ether2, so that interface name must be shown too.
        compose.onNodeWithText("ether2").assertExists()
    }

    @Test
    fun isolateThenRestoreBringsBackProfileAndAddresses() {
        show { PppIsolirScreen() }
        waitText("Tidak ada pelanggan yang diisolir")
        compose.onNodeWithText("Isolir pelanggan").performClick()
        waitText("budi  (paket-10M)")
        compose.onNodeWithText("budi  (paket-10M)").performClick()
        compose.onNodeWithText("Isolir").performClick()
        waitFor { secret("budi").let { it["profile"] == "profile-isolir" && it["remote-address"].isNullOrEmpty() } }
        assertTrue(secret("budi")["local-address"].isNullOrEmpty())
        // His active session is dropped as well.
        waitFor { rows("/ppp/active").isEmpty() }

        waitText("OK")
        compose.onNodeWithText("OK").performClick()
        waitText("Pulihkan")
        compose.onNodeWithText("Pulihkan").performClick()
        // Restoring must return the profile and both addresses exactly as seeded.
        waitFor { secret("budi").let { it["profile"] == "paket-10M" && it["remote-address"] == "10.10.10.2" && it["local-address"] == "10.10.10.1" } }
        assertTrue(!secret("budi")["comment"]!!.contains("ISOLIR"))
    }

    @Test
    fun tagihanStatusesAndMarkPaid() {
        show { PppTagihanScreen() }
        // The unfiltered count: all three seeded secrets.
        waitText("3 dari 3 pelanggan")
        chip("Lunas").performClick()
        // Only sari carries [Paid:] for this month.
        compose.onNodeWithText("1 dari 3 pelanggan · Lunas").assertExists()
        // budi's row is filtered out, so his name here is the summary's due-today line (andi joins him on the 1st).
        compose.onNodeWithText(if (PppScreensSupport.day == 1) "andi, budi" else "budi").assertExists()
        compose.onNodeWithText("sari").assertExists()
        // andi's due day is the 1st and the seeded script sets grace 0, so he is late only from
        // the 2nd.
        if (PppScreensSupport.day > 1) {
            chip("Terlambat").performClick()
            compose.onNodeWithText("1 dari 3 pelanggan · Terlambat").assertExists()
            compose.onNodeWithText("andi").assertExists()
        }

        chip("Semua").performClick()
        // The search leaves budi as the only listed customer, so the single Bayar button is his.
        compose.onNodeWithText("Cari pelanggan...").performTextInput("budi")
        scrollTo("Bayar")
        compose.onNodeWithText("Bayar").performClick()
        compose.onNodeWithText("Tandai lunas").performClick()
        waitFor { secret("budi")["comment"]!!.contains("[Paid:${PppScreensSupport.month}]") }
        // The sale script takes its amount, 150000, from budi's [Price:150000] tag.
        assertTrue(rows("/system/script").any { it["comment"] == "welnonex-ppp" && it["name"]!!.contains("_|_budi_|_150000_|_") })
        // Once he is paid, no listed customer has a Bayar button left.
        waitFor { compose.onAllNodesWithText("Bayar").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun panduanShowsTheGuide() {
        show { PanduanIsolirScreen() }
        compose.onNodeWithText("Cara kerja isolir").assertExists()
        // The scroll throws if the text is never found, so it serves as the assertion.
        scrollTo("Notifikasi tagihan?")
    }

    @Test
    fun expenseShowsInLabaRugi() {
        AppState.expenses.clear(); AppState.sales.clear(); AppState.pppPayments.clear()
        show { AccountingScreen() }
        scrollTo("Catat Pengeluaran")
        compose.onNodeWithText("Catat Pengeluaran").performClick()
        compose.onNodeWithText("Keterangan").performTextInput("Bayar listrik")
        compose.onNodeWithText("Jumlah").performTextInput("75000")
        compose.onNodeWithText("Simpan").performClick()
        // With no income recorded, the result is 0 − 75000, shown as "Rp -75.000" with dot
        // grouping.
        waitText("Rp -75.000")
        scrollTo("Beban Operasional")
        scrollTo("Bayar listrik")
    }

    @Test
    fun routerPppPaymentsPulledOnce() {
        AppState.pppPayments.clear()
        show { AccountingScreen() }
        scrollTo("Sinkronkan PPP dari Router")
        compose.onNodeWithText("Sinkronkan PPP dari Router").performClick()
        // The seed holds two welnonex-ppp scripts, sari's and andi's, so the first sync imports
        // two payments.
        waitFor { AppState.pppPayments.size == 2 }
        // Clearing the message lets the next wait see the second sync finish.
        AppState.message = null
        compose.onNodeWithText("Sinkronkan PPP dari Router").performClick()
        waitFor { AppState.message != null }
        // The second sync adds nothing, so the same router payments are not imported twice.
        assertEquals(2, AppState.pppPayments.size)
        scrollTo("Pendapatan PPP / Bulanan")
    }
}

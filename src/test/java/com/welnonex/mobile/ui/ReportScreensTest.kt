/*
 * Checks the live, resume, PPP and selling report screens. The router-based reports read this
 * month's sale scripts: hotspot sales, whose names hold fields separated by "-|-", and PPP
 * payments, whose names hold fields separated by "_|_" and which carry the comment welnonex-ppp.
 * The selling report instead reads sales kept on the phone through AppState and its prefs. It also
 * exports them as CSV through a share intent, which the test captures with Robolectric's shadow of
 * the application.
 */
package com.welnonex.mobile.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welnonex.mobile.data.SaleRecord
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportScreensTest : PppReportScreensSupport() {
    /**
     * Two-digit day of the month, used to find today's row in the per-day summary.
     */
    private val day = fmt("dd")

    /** One hotspot voucher sold today, as the profile's on-login script records it. */
    private val hotspotSale = "/system/script name=\"${fmt("yyyy-MM-dd")}-|-10:15:22-|-rina42-|-3000-|-10.5.50.12-|-AA:BB:CC:DD:EE:01-|-1h-|-1jam-|-vc-batch1\" " +
        "owner=$owner source=${fmt("yyyy-MM-dd")} comment=welnonex\n" +
        // A PPP payment of the same month, which the voucher reports leave out.
        "/system/script name=\"PPP_|_${fmt("dd/MM/yyyy")}_|_09:12:44_|_sari_|_250000_|_admin_|_session_|_paket-20M_|_welnonex\" " +
        "owner=$owner comment=welnonex-ppp\n"

    @Test
    fun liveReportListsThisMonthsRouterSales() {
        routerSession(hotspotSale)
        show { LiveReportScreen() }
        waitText("rina42")
        compose.onNodeWithText("Dipakai di router: 1 · Rp 3.000", substring = true).assertExists()
    }

    @Test
    fun resumeReportSumsTheMonthPerDay() {
        routerSession(hotspotSale)
        show { ResumeReportScreen() }
        waitText("Dipakai di router: 1 voucher · Rp 3.000", substring = true)
        // Throws unless today's per-day row can be reached.
        scrollTo(day)
    }

    @Test
    fun pppReportListsAndDeletesTheMonthsPayments() {
        routerSession("/system/script name=\"PPP_|_${fmt("dd/MM/yyyy")}_|_09:12:44_|_sari_|_250000_|_admin_|_session_|_paket-20M_|_welnonex\" " +
            "owner=$owner source=${fmt("MMM/d/yyyy")} comment=welnonex-ppp\n")
        show { PppReportScreen() }
        waitText("sari")
        // The month's total and the payment's own card.
        assertEquals(2, compose.onAllNodesWithText("Rp 250.000").fetchSemanticsNodes().size)
        compose.onNodeWithText("Hapus data bulan ini").performClick()
        dialogButton("Hapus").performClick()
        // Deleting removes the payment scripts on the router itself.
        waitRows("/system/script", "?comment" to "welnonex-ppp") { it.isEmpty() }
        waitText("Belum ada pembayaran PPP pada periode ini")
    }

    @Test
    fun sellingReportShowsThePhonesSalesAndClearsThem() {
        routerSession()
        AppState.addSale(SaleRecord(date = fmt("yyyy-MM-dd"), time = "08:00:00", qty = 2, profile = "paket-uji", priceEach = 3000,
            amount = 6000, note = "pagi, kasir 2"))
        // Waits until the sale has reached the persisted sales flow, not only the in-memory list.
        compose.waitUntil(WAIT) { runBlocking { AppState.prefs!!.sales.first() }.any { it.profile == "paket-uji" } }
        show { SellingReportScreen() }
        waitText("2 x paket-uji")
        // The exported CSV keeps a note holding a comma in its own column.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Drains earlier started intents, so the next one is the export's.
        while (shadowOf(app).nextStartedActivity != null) Unit
        compose.onNodeWithText("Export CSV").performClick()
        // The started intent wraps the share intent in EXTRA_INTENT, and that intent carries the
        // CSV text in EXTRA_TEXT.
        val csv = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        // A note holding a comma is quoted, so it stays one column.
        assertTrue(csv, csv.lines().contains("${fmt("yyyy-MM-dd")},08:00:00,2,paket-uji,3000,6000,\"pagi, kasir 2\""))
        compose.onNodeWithText("Hapus semua").performClick()
        dialogButton("Hapus").performClick()
        // Both the in-memory list and the persisted sales must be empty.
        compose.waitUntil(WAIT) { AppState.sales.isEmpty() && runBlocking { AppState.prefs!!.sales.first() }.isEmpty() }
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("2 x paket-uji")).fetchSemanticsNodes().isEmpty())
    }
}

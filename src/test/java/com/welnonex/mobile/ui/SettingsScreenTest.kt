/*
 * Checks the settings screen. One test shares a backup, removes a session and restores the file
 * through a simulated file picker. One starts a sync relay on a free port and points SyncClient at
 * it, so a single phone can make a pairing code, then play the cashier who sends a sale and the
 * owner who pulls it. The last test flips the two notification switches and checks that each one
 * enqueues and then cancels its unique periodic work. Buttons are clicked through click, which
 * waits until they are enabled.
 */
package com.welnonex.mobile.ui

import SyncRelayStub
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.data.SyncClient
import com.welnonex.mobile.work.OfflineCheckWorker
import com.welnonex.mobile.work.TagihanCheckWorker
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings: app backup and restore, owner/cashier sync through the relay stand-in, notification switches. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : CoreScreensSupport() {
    /**
     * Reaching the host activity lets the test answer its file-picker request.
     */
    private val activity get() = (compose as AndroidComposeTestRule<*, *>).activity as ComponentActivity
    /** Clicks [text] once it is enabled: a button that a sync action just freed may not be redrawn yet. */
    private fun click(text: String) {
        // assertIsEnabled throws while the button is missing or disabled; runCatching turns it
        // into a condition to poll.
        waitFor { runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess }
        // The settings list is long, so the button is scrolled into view first.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun backupSharedThenRestoredBringsBackTheRouters() {
        freshApp()
        loginAdmin()
        // No router is started; the session only has to survive the backup and restore.
        AppState.upsertSession(session("Warung", 8728))
        show { SettingsScreen() }

        click("Buat backup")
        compose.waitUntil(WAIT) { shadowOf(app).peekNextStartedActivity() != null }
        // The started intent wraps the share intent, whose EXTRA_STREAM is the backup file's Uri.
        val share = IntentCompat.getParcelableExtra(shadowOf(app).nextStartedActivity, Intent.EXTRA_INTENT, Intent::class.java)!!
        val file = IntentCompat.getParcelableExtra(share, Intent.EXTRA_STREAM, Uri::class.java)!!
        // single also asserts that exactly one session existed before removal.
        AppState.removeSession(AppState.sessions.single())

        click("Pulihkan dari file")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Answers the picker as if the user chose the backup file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file))
        waitText("Semua data di HP ini diganti", substring = true)
        compose.onNodeWithText("Pulihkan").performClick()
        compose.waitUntil(WAIT) { AppState.sessions.map { it.name } == listOf("Warung") }
    }

    @Test
    fun cashierPushesASaleThatTheOwnerPulls() {
        val relay = SyncRelayStub.start(0)
        // Port 0 gives the relay a free port, which SyncClient is pointed at; the finally block
        // undoes both.
        SyncClient.baseUrlOverride = "http://127.0.0.1:${relay.address.port}"
        try {
            freshApp()
            loginAdmin()
            // Unpaired, with nothing sent before, also when surefire runs this test again.
            runBlocking { AppState.prefs!!.saveSyncKode(""); AppState.prefs!!.saveSyncPushTs(0) }
            AppState.clearSales()
            compose.waitUntil(WAIT) { runBlocking { AppState.prefs!!.sales.first() }.isEmpty() }
            show { SettingsScreen() }

            // The owner makes the code; this phone then unpairs and plays the cashier.
            click("Buat kode pairing")
            waitText("Putuskan", substring = true)
            // The code just made is read from prefs so it can be typed back in as the cashier.
            val kode = runBlocking { AppState.prefs!!.syncKode.first() }
            click("Putuskan")
            waitText("Hubungkan", substring = true)
            // One 5000 sale is pushed as the cashier's data.
            AppState.addSale(SaleRecord(date = LocalDate.now().toString(), time = "10:00", qty = 1, profile = "1jam", priceEach = 5000, amount = 5000))
            compose.waitUntil(WAIT) { runBlocking { AppState.prefs!!.sales.first() }.size == 1 }
            compose.onNode(hasText("Kode pairing") and hasSetTextAction()).performTextInput(kode)
            click("Hubungkan")
            waitText("Kirim sekarang", substring = true)
            click("Kirim sekarang")
            compose.waitUntil(WAIT) { AppState.message?.startsWith("Terkirim ke HP pemilik: 1 penjualan") == true }

            // Back on the owner's side, whose sales do not hold it until the pull.
            AppState.clearSales()
            compose.waitUntil(WAIT) { runBlocking { AppState.prefs!!.sales.first() }.isEmpty() }
            click("Tarik sekarang")
            compose.waitUntil(WAIT) { AppState.message?.startsWith("Data kasir masuk: 1 penjualan") == true }
            // The pulled sale must reappear in the owner's sales.
            compose.waitUntil(WAIT) { AppState.sales.any { it.profile == "1jam" && it.amount == 5000 } }
        } finally {
            relay.stop(0)
            SyncClient.baseUrlOverride = null
        }
    }

    @Test
    fun notificationSwitchesScheduleAndCancelTheirChecks() {
        freshApp()
        loginAdmin()
        // Both switches start off, so each first click turns one on.
        runBlocking { AppState.prefs!!.setOfflineNotify(false); AppState.prefs!!.setTagihanNotify(false) }
        show { SettingsScreen() }
        val tagihan = "Tagihan PPP (jatuh tempo & terlambat)"
        // The switches show the saved choices once they are read.
        compose.waitUntil(WAIT) { runCatching { compose.onNodeWithText(tagihan).assertIsOff() }.isSuccess }
        val wm = WorkManager.getInstance(app)
        // State of the latest work under the unique name, or null if none exists.
        fun state(name: String) = wm.getWorkInfosForUniqueWork(name).get().lastOrNull()?.state

        // Each switch schedules its worker when turned on and cancels it when turned off.
        for ((label, work) in listOf("Pelanggan PPP offline" to OfflineCheckWorker.UNIQUE_PERIODIC, tagihan to TagihanCheckWorker.UNIQUE_PERIODIC)) {
            click(label)
            compose.waitUntil(WAIT) { state(work) == WorkInfo.State.ENQUEUED }
            click(label)
            compose.waitUntil(WAIT) { state(work) == WorkInfo.State.CANCELLED }
        }
    }
}

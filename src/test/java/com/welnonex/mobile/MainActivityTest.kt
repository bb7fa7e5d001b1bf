package com.welnonex.mobile

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welnonex.mobile.ui.AppState
import com.welnonex.mobile.ui.Screen
import com.welnonex.mobile.util.CrashGuard
import com.welnonex.mobile.util.TagihanNotifier
import com.welnonex.mobile.util.UpdateNotifier
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What MainActivity does with the extras of the crash relaunch and of the notification taps. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val host = AppHost()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private fun open() = Intent(ctx, MainActivity::class.java)

    @Test
    fun crashReportTagihanTapAndUpdateTap() {
        val start = open().putExtra(CrashGuard.EXTRA_CRASH, "Pesan : boom").putExtra(TagihanNotifier.EXTRA_OPEN_PPP_TAGIHAN, true)
        val c = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        assertSame(c.get(), AppState.hostActivity)
        assertTrue(AppState.appInForeground)
        // Opened at once when a router is already chosen, otherwise kept until then.
        assertTrue(AppState.pendingOpen == Screen.PppTagihan || AppState.current == Screen.PppTagihan)
        repeat(200) { if (!AppState.ready) Thread.sleep(50) }
        shadowOf(Looper.getMainLooper()).idle()
        val crashDialog = ShadowDialog.getLatestDialog()
        assertNotNull(crashDialog)

        File(ctx.cacheDir, "update").mkdirs()
        File(ctx.cacheDir, "update/hotspotku-1.0.28.apk").writeBytes(ByteArray(10))
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        c.newIntent(open().putExtra(UpdateNotifier.EXTRA_PASANG_UPDATE, true))
        val install = shadowOf(c.get()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.welnonex.mobile.fileprovider/cache/update/hotspotku-1.0.28.apk", install.data.toString())

        c.pause()
        assertFalse(AppState.appInForeground)
        // Left open, the activity and its dialog would keep the Compose tests that follow from ever
        // getting idle; destroying it takes the dialog away with it.
        c.stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

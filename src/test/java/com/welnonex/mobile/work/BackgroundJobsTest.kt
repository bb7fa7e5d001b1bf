package com.welnonex.mobile.work

import LicenseUpdateStub
import RouterOsStub
import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SimpleCrypto
import com.welnonex.mobile.data.StatusUpdate
import com.welnonex.mobile.data.UpdateRepository
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.license.LicenseConfig
import com.welnonex.mobile.ui.AppState
import com.welnonex.mobile.util.OfflineMonitor
import com.welnonex.mobile.util.TagihanMonitor
import java.nio.file.Files
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The offline and billing monitors and the three background workers, against the stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = Prefs(ctx)
    private val manager get() = ctx.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)
    private val today = LocalDate.now()
    private var router: RouterOsStub? = null

    // budi is due today and online, sari has paid this month, wati is disabled.
    private val ppp = """
        /ppp/profile name=paket-10M comment=[Price:150000]
        /ppp/profile name=paket-20M comment=[Price:250000]
        /ppp/secret name=budi password=b profile=paket-10M comment="[Due:%02d] 0812"
        /ppp/secret name=sari password=s profile=paket-20M comment="[Paid:%s] [Due:20]"
        /ppp/secret name=wati password=w profile=paket-10M disabled=yes
        /ppp/active name=budi address=10.10.10.2
    """.trimIndent().format(today.dayOfMonth, today.toString().take(7))

    @Before
    fun setUp() = runBlocking {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppState.appInForeground = false
        val stub = RouterOsStub.start(0, "admin", "pw", ppp)
        router = stub
        val s = RouterSession(name = "R1", host = "127.0.0.1", port = stub.port(), user = "admin", password = SimpleCrypto.encrypt("pw"))
        prefs.saveSessions(listOf(s))
        prefs.setSelectedSession(s.id)
        prefs.setOfflineNotify(true)
        prefs.setOfflineKnownReady(false)
        prefs.saveTagihanRingkas("{}")
    }

    @After
    fun stop() { router?.stop(); LicenseConfig.serverUrlOverride = null }

    /** A first run, as WorkManager starts it (run attempt 0; the test builder's default is 1, a retry). */
    private inline fun <reified W : ListenableWorker> worker(manual: Boolean = false) =
        TestListenableWorkerBuilder<W>(ctx).setInputData(workDataOf("manual" to manual)).setRunAttemptCount(0).build()

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Background checks give way for 15 s after a foreground router call; wait for the slot. */
    private suspend fun awaitBackgroundSlot() {
        val s = prefs.sessions.first().single()
        repeat(40) { if (runCatching { WelnonexRepository.pppOfflineSnapshot(s) }.getOrNull() != null) return; delay(500) }
    }

    @Test
    fun offlineMonitorTakesABaselineThenNotifiesOnlyTheNewlyOffline() = runBlocking {
        awaitBackgroundSlot()
        val first = OfflineMonitor.check(ctx)
        assertEquals(listOf(true, emptyList<String>(), 1), listOf(first.checked, first.baruOffline, first.totalOffline))
        assertTrue(notifications.allNotifications.isEmpty())

        val api = RouterOsApi("127.0.0.1", "admin", "pw", router!!.port(), 3000)
        assertTrue(api.connect() && api.comm("/ppp/active/remove", listOf("numbers" to "budi")).ok)
        api.close()
        val second = OfflineMonitor.check(ctx)
        assertEquals(listOf("budi") to 2, second.baruOffline to second.totalOffline)
        val n = notifications.allNotifications.single()
        assertEquals("1 pelanggan PPP baru offline", title(n))
        assertEquals("budi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun tagihanSummaryIsSavedAndNotifiedOnceADay() = runBlocking {
        prefs.setTagihanNotify(true)
        val r = TagihanMonitor.cekDanBeriTahu(ctx, paksa = true).ringkasan!!
        assertEquals(listOf(2, 1, 1, 150000, listOf("budi"), 1),
            listOf(r.totalPelanggan, r.lunas, r.belumBayar, r.kurang, r.jatuhTempoHariIni, r.nonaktif))
        assertEquals(r, TagihanMonitor.ringkasanTersimpan(ctx))
        assertEquals("1 pelanggan jatuh tempo hari ini", title(notifications.allNotifications.single()))

        // Already sent today, so a scheduled check stays quiet at any hour.
        manager.cancelAll()
        TagihanMonitor.cekDanBeriTahu(ctx)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun offlineWorkerChecksOnlyWhileTheAppIsClosed() = runBlocking {
        awaitBackgroundSlot()
        AppState.appInForeground = true
        assertEquals(Result.success(), worker<OfflineCheckWorker>().doWork())
        assertFalse(prefs.offlineKnownReady.first())

        AppState.appInForeground = false
        assertEquals(Result.success(), worker<OfflineCheckWorker>().doWork())
        assertEquals(setOf("sari"), prefs.knownOffline.first())
    }

    @Test
    fun tagihanWorkerSkipsWhenSwitchedOffAndSavesTheSummaryWhenOn() = runBlocking {
        prefs.setTagihanNotify(false)
        assertEquals(Result.success(), worker<TagihanCheckWorker>().doWork())
        assertEquals("", TagihanMonitor.ringkasanTersimpan(ctx)!!.bulan)

        prefs.setTagihanNotify(true)
        assertEquals(Result.success(), worker<TagihanCheckWorker>().doWork())
        assertEquals(today.toString().take(7) to 150000, TagihanMonitor.ringkasanTersimpan(ctx)!!.run { bulan to kurang })
    }

    @Test
    fun updateWorkerWaitsTwelveHoursUnlessAskedThenDownloadsAndAnnounces() = runBlocking {
        val dir = Files.createTempDirectory("apk")
        Files.write(dir.resolve("app.apk"), ByteArray(1000) { it.toByte() })
        val server = LicenseUpdateStub.start(0, mapOf("version" to "1.0.28", "apk" to "app.apk", "dir" to dir.toString()))
        LicenseConfig.serverUrlOverride = "http://127.0.0.1:${server.address.port}"
        try {
            prefs.saveAutoUpdate(true)
            prefs.saveUpdateLastVersi("1.0.27")
            prefs.saveUpdateLastCheck(System.currentTimeMillis() - 3_600_000L)
            assertEquals(Result.success(), worker<UpdateWorker>().doWork())
            assertEquals("1.0.27", prefs.updateLastVersi.first())

            assertEquals(Result.success(), worker<UpdateWorker>(manual = true).doWork())
            assertEquals(StatusUpdate.SiapPasang("1.0.28"), UpdateRepository.status.value)
            assertEquals("hotspotku-1.0.28.apk", UpdateRepository.apkTersedia(ctx)!!.name)
            assertEquals("Update HOTSPOTKU 1.0.28 siap dipasang", title(notifications.allNotifications.single()))
        } finally { server.stop(0) }
    }
}

package com.welnonex.mobile

import android.os.Handler
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.AppState
import com.welnonex.mobile.util.UserRole
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.rules.ExternalResource
import kotlin.coroutines.ContinuationInterceptor

/**
 * What the device gives MainActivity before it starts: WorkManager (androidx.startup's provider,
 * which Robolectric does not create on its own), a default crash handler for CrashGuard to pass
 * crashes on to, so a crash is printed instead of ending the test JVM, and an app that nobody is
 * signed in to, as after a fresh start (AppState lives as long as the test JVM).
 */
class AppHost : ExternalResource() {
    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        }
        forgetFileProviderRoots()
        wakeComposeDispatcher()
        AppState.keluar()
        AppState.goToSessions()
        AppState.consumePendingOpen()
    }
}

/**
 * FileProvider keeps the folders it shares for the life of the process; each Robolectric test has
 * folders of its own, so the ones an earlier test saw are forgotten.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/**
 * Compose hands state changes on to the screen through a dispatcher made once per process, which
 * keeps one message of its own on the main looper while it has work. Robolectric empties that
 * looper after each test; a message dropped so would leave the dispatcher waiting for good, and no
 * later screen would ever get idle. It is posted again.
 */
fun wakeComposeDispatcher() {
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(d)
    (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
}

/** Adds the Kasir account [nama] with [pin] (if it is not there yet) and signs it in. */
fun signInKasir(nama: String, pin: String) = runBlocking {
    AppState.tambahPengguna(nama, pin, UserRole.KASIR)
    check(AppState.masuk(AppState.users.single { it.nama == nama }.id, pin))
}

/**
 * True once the app's one router connection can be had for [s]: a router call still running when a
 * test ends would otherwise keep it locked for the next test. A failed login counts as free.
 */
fun connectionFree(s: RouterSession): Boolean =
    runBlocking { withTimeoutOrNull(300) { runCatching { WelnonexRepository.api(s) } } } != null

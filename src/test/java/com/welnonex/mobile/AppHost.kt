package com.welnonex.mobile

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.welnonex.mobile.ui.AppState
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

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
        AppState.keluar()
        AppState.goToSessions()
        AppState.consumePendingOpen()
    }

    /** State written at the end reaches Compose through the main looper, which drops what it still holds. */
    override fun after() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * FileProvider keeps the folders it shares for the life of the process; each Robolectric test has
 * folders of its own, so the ones an earlier test saw are forgotten.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

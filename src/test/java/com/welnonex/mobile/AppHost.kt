package com.welnonex.mobile

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource

/**
 * What the device gives MainActivity before it starts: WorkManager (androidx.startup's provider,
 * which Robolectric does not create on its own) and a default crash handler for CrashGuard to pass
 * crashes on to, so a crash is printed instead of ending the test JVM.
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
    }
}

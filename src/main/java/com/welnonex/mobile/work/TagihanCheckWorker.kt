/*
 * Checks tagihan in the background through TagihanMonitor, on a 6-hour periodic schedule or in a
 * single immediate run. Before doing any work, a run skips when the notification preference is off
 * or the app is in the foreground. When the monitor throws, or reports neither skipped nor
 * updated, the run is retried under the request's linear backoff.
 */
package com.welnonex.mobile.work

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.ui.AppState
import com.welnonex.mobile.util.TagihanMonitor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Cek tagihan secara periodik di latar belakang lewat WorkManager.
 */
class TagihanCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // If reading the preference fails, notifications count as enabled.
        val aktif = runCatching { Prefs(applicationContext).tagihanNotify.first() }.getOrDefault(true)
        if (!aktif) {
            Log.d(TAG, "notifikasi tagihan dimatikan — dilewati")
            return Result.success()
        }
        // While the app is open, the app updates tagihan itself. Returning success here avoids a
        // retry.
        if (AppState.appInForeground) {
            Log.d(TAG, "aplikasi sedang dibuka — biar aplikasi yang memutakhirkan")
            return Result.success()
        }
        // An exception is logged and retried: after 30 minutes and then longer for a periodic run,
        // after 1 minute and then longer for a one-time run.
        val hasil = runCatching { TagihanMonitor.cekDanBeriTahu(applicationContext) }
            .getOrElse { Log.d(TAG, "gagal: ${it.message}"); return Result.retry() }
        // dilewati is checked before diperbarui. A result with neither flag set is retried.
        return when {
            hasil.dilewati -> Result.success()
            hasil.diperbarui -> {
                Log.d(TAG, "tagihan diperbarui: kurang=${hasil.ringkasan?.kurang}")
                Result.success()
            }
            else -> Result.retry()
        }
    }

    companion object {
        private const val TAG = "TagihanCheckWorker"
        const val UNIQUE_PERIODIC = "tagihan_check_periodic"
        const val UNIQUE_ONCE = "tagihan_check_once"
        private const val PERIOD_HOURS = 6L

        /** Pemeriksaan periodik. */
        fun enqueuePeriodic(context: Context) {
            val req = PeriodicWorkRequestBuilder<TagihanCheckWorker>(PERIOD_HOURS, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        /** Pemeriksaan segera sekali. */
        fun checkNow(context: Context) {
            // This one-time request has no network constraint, unlike the periodic one, so it can
            // start while offline.
            val req = OneTimeWorkRequestBuilder<TagihanCheckWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_ONCE, ExistingWorkPolicy.REPLACE, req
            )
        }

        /**
         * Only the periodic schedule is cancelled. A queued one-time check still runs.
         */
        fun cancelPeriodic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_PERIODIC)
        }
    }
}

/*
 * Runs the offline check in the background under WorkManager. doWork first reads the
 * offline-notify setting from Prefs and returns success without checking when it is off or when
 * AppState reports the app in the foreground; otherwise it hands off to OfflineMonitor.check. The
 * companion schedules a periodic job and a one-shot job under separate unique names, so scheduling
 * one never cancels the other.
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
import com.welnonex.mobile.util.OfflineMonitor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Pemeriksa offline di latar belakang. Memakai OfflineMonitor dan hanya
 * berjalan bila notifikasi offline aktif dan aplikasi tidak sedang dibuka.
 */
class OfflineCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Bila pengaturan gagal dibaca, anggap notifikasi aktif.
        val enabled = try {
            // first() takes the current stored value and stops collecting, so the worker does not
            // wait on further updates.
            Prefs(applicationContext).offlineNotify.first()
        } catch (_: Throwable) {
            true
        }
        if (!enabled) {
            Log.d(TAG, "notifikasi offline dimatikan — lewati pemeriksaan")
            return Result.success()
        }
        // Aplikasi sedang dibuka → loop di aplikasi yang memeriksa.
        if (AppState.appInForeground) {
            Log.d(TAG, "aplikasi sedang dibuka — biar loop di aplikasi yang memeriksa")
            return Result.success()
        }
        val r = OfflineMonitor.check(applicationContext)
        // dilewati is tested before checked, so a skipped cycle always returns success whatever
        // checked holds; only a result that is neither skipped nor checked returns retry.
        return when {
            r.dilewati -> {
                // Jalur API sedang dipakai pengguna — lewati siklus ini.
                Log.d(TAG, "dilewati: jalur API sedang dipakai pengguna")
                Result.success()
            }
            r.checked -> {
                Log.d(TAG, "cek offline: total=${r.totalOffline}, baru=${r.baruOffline.size}")
                Result.success()
            }
            else -> Result.retry()
        }
    }

    companion object {
        private const val TAG = "OfflineCheckWorker"
        const val UNIQUE_PERIODIC = "offline_check_periodic"
        const val UNIQUE_ONCE = "offline_check_once"
        /**
         * 15 minutes is WorkManager's minimum periodic interval, so a smaller value here would not
         * make checks run more often.
         */
        private const val PERIOD_MINUTES = 15L

        /**
         * Jadwalkan pemeriksaan periodik tiap 15 menit saat ada jaringan.
         * [ExistingPeriodicWorkPolicy.KEEP] agar jadwal yang sudah terpasang
         * tidak di-reset.
         */
        fun enqueuePeriodic(context: Context) {
            // With linear backoff the wait grows by the base delay on each attempt, so repeated
            // retries wait about 5, then 10, then 15 minutes.
            val req = PeriodicWorkRequestBuilder<OfflineCheckWorker>(PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                req
            )
        }

        /** Pemicuan segera sekali jalan; menggantikan pemicuan sebelumnya. */
        fun checkNow(context: Context) {
            // Unlike the periodic job, this request has no network constraint, so it can start
            // while offline; retries then wait about 1, 2, 3 minutes.
            val req = OneTimeWorkRequestBuilder<OfflineCheckWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .build()
            // REPLACE cancels any pending or running one-shot check before enqueueing this one, so
            // rapid taps leave a single run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_ONCE,
                ExistingWorkPolicy.REPLACE,
                req
            )
        }

        /** Matikan pemeriksaan periodik. */
        fun cancelPeriodic(context: Context) {
            // Only the periodic job is cancelled; a queued one-shot check still runs.
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_PERIODIC)
        }
    }
}

/*
 * Runs a background sync with the backend in one of two directions: "kirim" pushes and "tarik"
 * pulls, each through SyncRepository. The direction comes from the "mode" string in the worker's
 * input data. The companion object builds every request and sets that input: one-time requests for
 * an immediate run, and periodic requests that aturJadwal starts or cancels to match the stored
 * preferences. A run whose repository call reports ok succeeds. Any other outcome is retried under
 * the backoff set on the request that started it.
 */
package com.welnonex.mobile.work

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.data.SyncRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Sinkron dengan backend:
 *  - "kirim": setiap 15 menit, bila kode sinkron terisi.
 *  - "tarik": setiap 15 menit, bila tarik otomatis aktif.
 * Dibedakan lewat input data "mode".
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // A request with no mode fails outright rather than retrying, because a retry would run
        // with the same empty input.
        val mode = inputData.getString(MODE) ?: return Result.failure()
        return when (mode) {
            MODE_KIRIM -> {
                // The repository returns an (ok, message) pair. Only ok decides the result; the
                // message is just logged.
                val (ok, pesan) = SyncRepository.kirimSekarang(applicationContext)
                Log.d(TAG, "kirim: ok=$ok $pesan")
                // A retry waits according to the request's linear backoff: 2, 4, 6 minutes for
                // one-time runs, and 10, 20, 30 minutes for periodic ones.
                if (ok) Result.success() else Result.retry()
            }
            MODE_TARIK -> {
                val (ok, pesan) = SyncRepository.tarikSekarang(applicationContext)
                Log.d(TAG, "tarik: ok=$ok $pesan")
                if (ok) Result.success() else Result.retry()
            }
            else -> Result.failure()
        }
    }

    companion object {
        private const val TAG = "SyncWorker"
        private const val MODE = "mode"
        private const val MODE_KIRIM = "kirim"
        private const val MODE_TARIK = "tarik"
        /**
         * 15 minutes is the shortest interval WorkManager allows for periodic work.
         */
        private const val PERIOD_MENIT = 15L

        const val UNIQUE_KIRIM = "sync_kirim_periodic"
        const val UNIQUE_TARIK = "sync_tarik_periodic"
        /**
         * One-time runs use names separate from the periodic ones, so an immediate run never
         * replaces a periodic schedule.
         */
        const val UNIQUE_KIRIM_ONCE = "sync_kirim_once"
        const val UNIQUE_TARIK_ONCE = "sync_tarik_once"

        /** Kirim sekarang juga. */
        fun kirimSekarang(context: Context) {
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setInputData(Data.Builder().putString(MODE, MODE_KIRIM).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.MINUTES)
                .build()
            // REPLACE cancels any queued or running one-time kirim, so repeated calls leave a
            // single pending run.
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_KIRIM_ONCE, ExistingWorkPolicy.REPLACE, req)
        }

        /** Tarik penjualan terbaru sekarang. */
        fun tarikSekarang(context: Context) {
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setInputData(Data.Builder().putString(MODE, MODE_TARIK).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_TARIK_ONCE, ExistingWorkPolicy.REPLACE, req)
        }

        /** Sesuaikan jadwal periodik dengan pengaturan: kirim aktif bila kode sinkron terisi, tarik opsional. */
        suspend fun aturJadwal(context: Context) {
            val wm = WorkManager.getInstance(context)
            val prefs = Prefs(context)
            // If reading the preference fails, the value falls back to empty and is treated as
            // unset.
            val kode = runCatching { prefs.syncKode.first() }.getOrDefault("")
            if (kode.isBlank()) {
                // Without a sync code both schedules stop, so tarik is cancelled even when
                // auto-pull is on.
                wm.cancelUniqueWork(UNIQUE_KIRIM); wm.cancelUniqueWork(UNIQUE_TARIK); return
            }
            val jaringan = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val kirim = PeriodicWorkRequestBuilder<SyncWorker>(PERIOD_MENIT, TimeUnit.MINUTES)
                .setInputData(Data.Builder().putString(MODE, MODE_KIRIM).build())
                .setConstraints(jaringan)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an existing schedule as it is, so calling this again does not restart
            // its 15-minute timer.
            wm.enqueueUniquePeriodicWork(UNIQUE_KIRIM, ExistingPeriodicWorkPolicy.KEEP, kirim)

            // If this read fails, auto-pull counts as off and the tarik schedule is cancelled.
            val autoTerima = runCatching { prefs.syncAutoTerima.first() }.getOrDefault(false)
            if (autoTerima) {
                val tarik = PeriodicWorkRequestBuilder<SyncWorker>(PERIOD_MENIT, TimeUnit.MINUTES)
                    .setInputData(Data.Builder().putString(MODE, MODE_TARIK).build())
                    .setConstraints(jaringan)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
                    .build()
                wm.enqueueUniquePeriodicWork(UNIQUE_TARIK, ExistingPeriodicWorkPolicy.KEEP, tarik)
            } else {
                wm.cancelUniqueWork(UNIQUE_TARIK)
            }
        }
    }
}

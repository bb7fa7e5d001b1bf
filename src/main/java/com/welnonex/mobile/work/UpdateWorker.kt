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
import androidx.work.workDataOf
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.data.StatusUpdate
import com.welnonex.mobile.data.UpdateRepository
import com.welnonex.mobile.util.UpdateNotifier
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Worker pemeriksa & pengunduh update di latar.
 *
 * Alurnya:
 *   1. Tanya server versi terbaru.
 *   2. Kalau ada pembaruan dan tautan APK-nya tersedia → unduh APK-nya di
 *      latar.
 *   3. Beri tahu bahwa versi itu siap dipasang.
 *
 * Kondisi periksa:
 *   - Periksa berkala (UNIQUE_PERIODIK): dijalankan via Wi-Fi, mengikuti pilihan
 *     "otomatis cek update", dan dibatasi supaya cuma benar-benar cek ke server
 *     paling cepat sekali per JEDA_CEK_MS (12 jam), bukan tiap kali worker bangun.
 *   - Periksa sekarang (UNIQUE_SEKARANG): tombol "Cek update" — lewati jeda
 *     12 jam dan melaporkan statusnya ke layar.
 */
class UpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Work enqueued without input data is treated as the periodic check.
        val manual = inputData.getBoolean(MANUAL, false)
        val prefs = Prefs(applicationContext)

        // Pemeriksaan berkala: hormati pilihan "otomatis cek update" dan batasi
        // supaya benar-benar cuma ke server sekali per JEDA_CEK_MS.
        if (!manual) {
            // If the preference can't be read, automatic checking counts as on, so a read error
            // never silently stops periodic checks.
            val autoCek = runCatching { prefs.autoUpdate.first() }.getOrDefault(true)
            if (!autoCek) return Result.success()
            // A missing timestamp defaults to 0, so the first periodic run always reaches the
            // server.
            val terakhir = runCatching { prefs.updateLastCheck.first() }.getOrDefault(0L)
            // The 24-hour period can wake the worker sooner than expected. This limit keeps real
            // server calls at least 12 hours apart, e.g. a check at 08:00 blocks every wake-up
            // until 20:00. A retry after a failed check or download (runAttemptCount > 0) is let
            // through, so its 1-hour backoff really tries again.
            if (runAttemptCount == 0 && System.currentTimeMillis() - terakhir < JEDA_CEK_MS) return Result.success()
        }

        val repo = UpdateRepository
        val info = repo.cekVersi()

        // Tercatat bahkan kalau hasilnya "tak ada apa-apa"/"gagal" — supaya
        // kondisi di atas (throttle 12 jam) benar-benar berbasis "sudah cek kapan".
        prefs.saveUpdateLastCheck(System.currentTimeMillis())

        if (info == null) {
            Log.w(TAG, "cek versi gagal (server tak menjawab)")
            if (manual) {
                repo.ubahStatus(StatusUpdate.Gagal("Tidak bisa menghubungi server. Coba lagi nanti."))
            }
            // A manual check returns success so the worker doesn't rerun on its own and the
            // failure already shown on screen stays put. A periodic check retries with its backoff
            // instead.
            return if (manual) Result.success() else Result.retry()
        }

        // Catat versi yang TERAKHIR dilihat di server.
        prefs.saveUpdateLastVersi(info.label)

        if (!repo.adaPembaruan(info)) {
            Log.d(TAG, "sudah versi terbaru (${info.label})")
            if (manual) {
                repo.ubahStatus(StatusUpdate.SudahTerbaru(repo.versiTerpasang))
                UpdateNotifier.sudahTerbaru(applicationContext, repo.versiTerpasang)
            }
            return Result.success()
        }

        if (info.apkUrl.isBlank()) {
            // Update ada tapi belum ada tautan .apk-nya — belum
            // bisa diapa-apakan dari sini.
            Log.w(TAG, "versi ${info.label} lebih baru tapi tak ada tautan APK")
            if (manual) {
                repo.ubahStatus(StatusUpdate.Gagal(
                    "Versi ${info.label} ada, tapi tautan unduhan belum diatur."
                ))
            }
            return Result.success()
        }

        // Sampai sini: ADA pembaruan dengan tautan APK → unduh.
        Log.d(TAG, "mengunduh ${info.label}")
        if (manual) repo.ubahStatus(StatusUpdate.Mengunduh(0))
        UpdateNotifier.sedangMengunduh(applicationContext)

        val file = repo.unduhApk(applicationContext, info) { persen ->
            if (manual) repo.ubahStatus(StatusUpdate.Mengunduh(persen.coerceAtLeast(0)))
        }

        return if (file != null) {
            Log.d(TAG, "unduh selesai: ${file.name}")
            // This status is set for periodic runs too, so the screen shows the ready version even
            // when the user didn't ask.
            repo.ubahStatus(StatusUpdate.SiapPasang(info.label))
            UpdateNotifier.siapPasang(applicationContext, info.label)
            Result.success()
        } else {
            Log.w(TAG, "unduh gagal")
            if (manual) {
                repo.ubahStatus(StatusUpdate.Gagal("Pengunduhan gagal. Periksa koneksi lalu coba lagi."))
            }
            // Both paths retry a failed download. The manual request backs off linearly in
            // 5-minute steps, the periodic one in 1-hour steps.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "UpdateWorker"
        private const val MANUAL = "manual"
        private const val PERIOD_JAM = 24L
        /**
         * 12 h = 12 × 60 × 60 × 1000 = 43,200,000 ms.
         */
        private const val JEDA_CEK_MS = 12L * 60L * 60L * 1000L // cek ulang ke server paling cepat 12 jam sekali
        const val UNIQUE_PERIODIK = "update_periodik"
        const val UNIQUE_SEKARANG = "update_sekarang"

        /** Daftarkan pemeriksaan otomatis berkala. Aman dipanggil berkali-kali. */
        fun enqueuePeriodic(context: Context) {
            // Unmetered networks only, so automatic downloads never run on a metered connection.
            val request = PeriodicWorkRequestBuilder<UpdateWorker>(PERIOD_JAM, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        // Pemeriksaan & unduhan otomatis hanya di jaringan tanpa kuota (Wi-Fi).
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                .build()
            // KEEP leaves an existing schedule alone, so calling this repeatedly doesn't restart
            // the 24-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIK, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }

        /**
         * Pemeriksaan manual sekarang (tombol "Cek update") — melewati jeda
         * 12 jam dan pilihan "otomatis cek update", menggantikan pemeriksaan
         * manual yang masih berjalan.
         */
        fun cekSekarang(context: Context) {
            val request = OneTimeWorkRequestBuilder<UpdateWorker>()
                .setInputData(workDataOf(MANUAL to true))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .build()
            // REPLACE cancels a manual check that is still pending or running and starts this one
            // in its place.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_SEKARANG, ExistingWorkPolicy.REPLACE, request
            )
        }

    }
}

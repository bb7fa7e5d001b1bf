package com.welnonex.mobile.util

import android.content.Context
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.flow.first

/**
 * Cek user PPP yang sedang offline untuk router aktif, lalu notifikasi
 * jika ada user yang BARU offline.
 *
 * Alur:
 *  1. Baca opsi offlineNotify — kalau mati, pengecekan tetap jalan tetapi
 *     tidak ada notifikasi (hasil ditandai `dimatikan`).
 *  2. Ambil snapshot daftar user offline terkini dari router aktif.
 *     [!] Kegagalan koneksi TIDAK menghapus state offline sebelumnya.
 *  3. Pada pengecekan PERTAMA yang sukses, seluruh snapshot dianggap state
 *     dasar (tidak dinotifikasi).
 *  4. Baru di pengecekan BERIKUTNYA, selisih dibanding state sebelumnya = siapa
 *     yang baru offline → hanya inilah yang dinotifikasi.
 */
object OfflineMonitor {

    data class HasilCek(
        val checked: Boolean,
        val dimatikan: Boolean,
        val baruOffline: List<String>,
        val totalOffline: Int,
        val error: String?,
    ) {
        val adaBaruOffline: Boolean get() = baruOffline.isNotEmpty()
        /**
         * Skipped means not checked and no error, as when the snapshot came back null.
         */
        val dilewati: Boolean get() = !checked && error == null
    }

    suspend fun check(context: Context): HasilCek {
        val app = context.applicationContext
        val prefs = Prefs(app)

        // If the option cannot be read, notifications default to on.
        val enabled = runCatching { prefs.offlineNotify.first() }.getOrDefault(true)
        val session: RouterSession = runCatching {
            val sessions = prefs.sessions.first()
            val selectedId = prefs.selectedSessionId.first()
            // Falls back to the first saved router when the selected id matches none; an empty
            // list gives null and the "no router" result.
            sessions.firstOrNull { it.id == selectedId } ?: sessions.firstOrNull()
        }.getOrNull() ?: return HasilCek(
            checked = false, dimatikan = !enabled,
            baruOffline = emptyList(), totalOffline = 0, error = "Tidak ada router dipilih",
        )

        val snapshot = try {
            WelnonexRepository.pppOfflineSnapshot(session)
        } catch (e: Exception) {
            // Returns before the saved offline set is touched, so a failed connection never wipes
            // the previous state and the next success compares against it.
            return HasilCek(
                checked = false, dimatikan = !enabled,
                baruOffline = emptyList(), totalOffline = 0, error = e.message ?: "Gagal menghubungi router",
            )
        } ?: return HasilCek(
            checked = false, dimatikan = !enabled,
            baruOffline = emptyList(), totalOffline = 0, error = null,
        )

        val sebelumnya = runCatching { prefs.knownOffline.first() }.getOrDefault(emptySet())
        val sudahAdaAcuan = runCatching { prefs.offlineKnownReady.first() }.getOrDefault(false)
        // Set difference keeps only names absent from the last saved snapshot; e.g. before {a,b},
        // now {b,c} gives [c]. Sorting makes the notified list stable.
        val baru = (snapshot - sebelumnya).sorted()

        // The check time is recorded only after a snapshot was obtained.
        prefs.setOfflineLastCheck(System.currentTimeMillis())

        if (!sudahAdaAcuan) {
            // Pengecekan pertama yang sukses: jadikan snapshot ini acuan dasar,
            // belum ada notifikasi.
            prefs.saveKnownOffline(snapshot)
            prefs.setOfflineKnownReady(true)
            return HasilCek(
                checked = true, dimatikan = !enabled,
                baruOffline = emptyList(), totalOffline = snapshot.size, error = null,
            )
        }

        // The saved set is replaced by the full snapshot even when notifications are off, so users
        // who went offline while disabled are not reported later.
        prefs.saveKnownOffline(snapshot)

        if (enabled && baru.isNotEmpty()) {
            OfflineNotifier.postOffline(app, session.name, baru, snapshot.size)
        }

        return HasilCek(
            checked = true, dimatikan = !enabled,
            baruOffline = baru, totalOffline = snapshot.size, error = null,
        )
    }
}

package com.welnonex.mobile.util

import android.content.Context
import android.util.Log

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.data.RouterSession

import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.flow.first

import org.json.JSONObject

/**
 * Menghitung tagihan dari data router lalu menyimpan ringkasannya, dan — bila
 * fitur diaktifkan — mengirim notifikasi paling banyak sekali sehari saat ada
 * pelanggan yang perlu ditagih.
 *
 * Memakai logika murni `Tagihan.*` untuk membentuk baris dan ringkasan.
 */
object TagihanMonitor {

    private const val TAG = "TagihanMonitor"

    /** Hasil perhitungan tagihan untuk satu router. */
    data class HasilTagihan(
        /** true bila data berhasil diambil & ringkasan diperbarui. */
        val diperbarui: Boolean,
        val ringkasan: TagihanRingkasan?,
        val items: List<TagihanPelanggan> = emptyList(),
        val error: String?,
    ) {
        /**
         * Skipped means it did not run and did not fail, as when notifications are off and paksa
         * is false.
         */
        val dilewati: Boolean get() = !diperbarui && error == null
    }

    /** Ambil data + hitung tagihan + simpan ringkasan, ikuti router terpilih lalu yang pertama tersimpan. */
    suspend fun hitung(context: Context): HasilTagihan {
        val ctx = context.applicationContext
        val prefs = Prefs(ctx)
        val session: RouterSession = runCatching {
            val all = prefs.sessions.first()
            val sel = prefs.selectedSessionId.first()
            // Falls back to the first saved router when the selected id is missing or stale; an
            // empty list or a failed read gives null and stops early.
            all.firstOrNull { it.id == sel } ?: all.firstOrNull()
        }.getOrNull()
            ?: return HasilTagihan(false, null, error = "Tidak ada router dipilih")

        return try {
            val snap = WelnonexRepository.tagihanSnapshot(session)
            // Limits the router-supplied grace period to 0..30 days, so a negative or very large
            // value cannot shift due dates unbounded.
            val grace = snap.gracePeriod.coerceIn(0, 30)

            // Hitung dengan rumus murni Tagihan.
            val today = LocalDate.now()
            val active = snap.secrets.filter { !it.disabled }
            val items = active.map { p ->
                Tagihan.baris(
                    p,
                    snap.hargaProfile[p.profile] ?: 0,
                    snap.onlineNames,
                    today,
                    grace,
                )
            }
            // Disabled secrets get no row but their count still goes into the ringkasan.
            val disabled = snap.secrets.size - active.size
            val rekap = Tagihan.ringkasan(items, disabled, Tagihan.bulanIni(today), today)

            prefs.saveTagihanRingkas(rekap.toJson().toString())
            HasilTagihan(true, rekap, items, null)
        } catch (e: Exception) {
            Log.d(TAG, "gagal memperbarui tagihan: ${e.message}")
            HasilTagihan(false, null, error = e.message ?: "Gagal menghubungi router")
        }
    }

    /**
     * Hitung ulang + (bila notifikasi aktif & belum dikirim hari ini &
     * ada yang perlu ditagih) kirim notifikasi ringkasan.
     *
     * @param paksa true = hitung walau notifikasi dimatikan, dan kirim
     *   notifikasi walau di luar jam pagi atau sudah dikirim hari ini —
     *   notifikasi tetap hanya dikirim bila prefs tagihanNotify aktif.
     */
    suspend fun cekDanBeriTahu(context: Context, paksa: Boolean = false): HasilTagihan {
        val ctx = context.applicationContext
        val prefs = Prefs(ctx)

        // An unreadable preference counts as enabled.
        val notifOn = runCatching { prefs.tagihanNotify.first() }.getOrDefault(true)
        // Notifikasi dimatikan → jangan panggil API router sama sekali.
        if (!notifOn && !paksa) return HasilTagihan(false, null, error = null)

        val hasil = hitung(ctx)
        val rekap = hasil.ringkasan ?: return hasil

        // Gerbang notifikasi:
        //  1) prefs notifikasi harus aktif,
        //  2) paksa (tombol manual) melewati gerbang jam,
        //  3) rentang jam 06:00–11:59 waktu perangkat saja,
        //  4) dedup harian via tagihanNotifTanggal (satu notif/hari).
        if (!notifOn) return hasil
        if (notifOn && !paksa) {
            val jam = LocalTime.now().hour
            // Hours 6 through 11 in device time, so 06:00 to 11:59.
            val dalamJamPagi = jam in 6..11
            if (!dalamJamPagi) return hasil
        }

        val today = LocalDate.now().toString()
        val sudahHariIni = runCatching { prefs.tagihanNotifTanggal.first() }.getOrDefault("")

        // Kirim ringkasan hanya bila ada yang perlu ditagih. Mode paksa selalu kirim.
        if ((paksa || sudahHariIni != today) && (rekap.adaYangPerluDitagih || paksa)) {
            TagihanNotifier.postRingkasan(ctx, rekap)
            prefs.setTagihanNotifTanggal(today)
        }
        return hasil
    }

    /** Ringkasan tersimpan terbaru, atau null bila belum pernah dihitung. */
    suspend fun ringkasanTersimpan(context: Context): TagihanRingkasan? {
        // Missing or unparseable stored JSON both give null, so callers treat them as never
        // calculated.
        val raw = runCatching { Prefs(context).tagihanRingkas.first() }.getOrNull() ?: return null
        return runCatching { TagihanRingkasan.from(JSONObject(raw)) }.getOrNull()
    }
}

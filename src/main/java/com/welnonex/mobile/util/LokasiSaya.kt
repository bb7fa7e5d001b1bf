package com.welnonex.mobile.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Membaca lokasi HP sekali memakai LocationManager bawaan.
 * Urutan: posisi terakhir yang masih baru → fix segar dari provider yang aktif
 * (GPS dan/atau jaringan) → posisi terakhir apa pun.
 * Tidak melacak terus-menerus.
 */
object LokasiSaya {

    val izinDiminta = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    fun izinDiberikan(context: Context): Boolean {
        val halus = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val kasar = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either permission is enough; coarse alone still allows network fixes.
        return halus || kasar
    }

    /** Setelah dialog izin, panggil ini dengan hasilnya — true bila izin belum diberikan dan tak satu pun disetujui. */
    fun izinDitolakPermanen(context: Context, hasilIzin: Map<String, Boolean>): Boolean {
        if (izinDiberikan(context)) return false
        // With an empty result map, none() is true, so this reports a permanent denial.
        return hasilIzin.values.none { it }
    }

    /**
     * Ambil posisi. Posisi terakhir yang masih baru (< 3 menit) langsung dipakai.
     * Selain itu menunggu fix baru dari provider yang aktif sampai [timeoutMs],
     * lalu jatuh ke posisi terakhir tersimpan bila fix tak didapat.
     */
    suspend fun ambil(context: Context, timeoutMs: Long = 15_000L): HasilLokasi {
        if (!izinDiberikan(context)) return HasilLokasi.IzinDiperlukan
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return HasilLokasi.Gagal("Layanan lokasi tidak tersedia di HP ini")

        val providerAktif = buildList {
            if (aktif(lm, LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
            if (aktif(lm, LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
        }
        val terakhir = posisiTerakhir(lm)
        // Fresh means under 3 minutes old: 3 * 60_000 = 180,000 ms against the fix time.
        val segar = terakhir != null && (System.currentTimeMillis() - terakhir.time) < 3 * 60_000L

        // With no provider enabled, any stored fix is returned even if stale, and marked as not
        // from GPS.
        if (providerAktif.isEmpty()) {
            // Tak ada provider lokasi yang nyala.
            return if (terakhir != null) HasilLokasi.Berhasil(terakhir.latitude, terakhir.longitude, false)
            else HasilLokasi.Gagal("GPS & layanan lokasi jaringan sedang mati. Nyalakan lokasi di panel cepat HP (biasanya ikon GPS/peta).")
        }

        if (segar && terakhir != null) {
            return HasilLokasi.Berhasil(terakhir.latitude, terakhir.longitude, terakhir.provider == LocationManager.GPS_PROVIDER)
        }

        // Coba dapat fix segar. Bila gagal, pakai posisi terakhir tersimpan bila ada.
        val baru = tungguFix(lm, providerAktif, timeoutMs)
        if (baru != null) return HasilLokasi.Berhasil(baru.latitude, baru.longitude, baru.provider == LocationManager.GPS_PROVIDER)
        // Fallback after timeout or null fix: a stale stored position beats failing outright.
        if (terakhir != null) return HasilLokasi.Berhasil(terakhir.latitude, terakhir.longitude, terakhir.provider == LocationManager.GPS_PROVIDER)
        return HasilLokasi.Gagal("Belum bisa membaca posisi. Kalau di dalam ruangan, coba dekat jendela atau nyalakan GPS di panel cepat HP.")
    }

    /** Posisi terakhir tersimpan dari provider mana pun (paling baru). */
    @SuppressLint("MissingPermission")
    private fun posisiTerakhir(lm: LocationManager): Location? {
        val kandidat = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        // Picks the newest fix among GPS, network and passive; providers that throw or have no fix
        // are dropped.
        return kandidat.maxByOrNull { it.time }
    }

    private fun aktif(lm: LocationManager, provider: String): Boolean =
        runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)

    /** Minta fix segar tunggal, batalkan saat dapat hasil/timeout. */
    @SuppressLint("MissingPermission")
    private suspend fun tungguFix(lm: LocationManager, providers: List<String>, timeoutMs: Long): Location? {
        var listener: LocationListener? = null
        return try {
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<Location?> { kontinuasi ->
                    val l = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // Several providers can deliver fixes before removal; the isActive
                            // check keeps a second resume from throwing.
                            if (kontinuasi.isActive) kontinuasi.resume(location)
                        }
                    }
                    listener = l
                    // Stays false only when every provider's request failed.
                    var diminta = false
                    providers.forEach { p ->
                        runCatching {
                            lm.requestLocationUpdates(p, 0L, 0f, l, Looper.getMainLooper())
                            diminta = true
                        }
                    }
                    // If every requestLocationUpdates call threw, no listener will ever fire, so
                    // resume with null at once instead of waiting out the whole timeout.
                    if (!diminta && kontinuasi.isActive) kontinuasi.resume(null)
                }
            }
        } finally {
            // Runs on fix, timeout and cancellation alike, so the listener registered on the main
            // looper is always unregistered and updates stop.
            listener?.let { runCatching { lm.removeUpdates(it) } }
        }
    }
}

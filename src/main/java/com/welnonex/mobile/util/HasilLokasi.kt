package com.welnonex.mobile.util

/** Hasil akhir pengambilan koordinat — `Gagal` membawa pesan yang bisa ditampilkan ke user. */
sealed interface HasilLokasi {
    /**
     * dariGps tells whether the coordinates came from GPS.
     */
    data class Berhasil(val lat: Double, val lon: Double, val dariGps: Boolean) : HasilLokasi
    data class Gagal(val pesan: String) : HasilLokasi
    /** Izin lokasi belum diberikan. */
    data object IzinDiperlukan : HasilLokasi
}

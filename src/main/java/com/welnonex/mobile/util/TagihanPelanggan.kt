package com.welnonex.mobile.util

import com.welnonex.mobile.data.PppSecret

/**
 * Baris tagihan satu pelanggan PPP: harga, tanggal jatuh tempo, periode terakhir dibayar,
 * status isolir/online, dan status tagihan bulan berjalan.
 */
data class TagihanPelanggan(
    val secret: PppSecret,
    val harga: Int,
    val dueDay: Int?,
    val paidPeriod: String?,
    val terisolir: Boolean,
    val online: Boolean,
    val status: StatusTagihan,
    /** Positif: hari menuju jatuh tempo; nol: jatuh tempo hari ini atau tanggal belum diatur; negatif: sudah lewat. */
    val sisaHari: Int,
) {
    /**
     * This is the secret name, used in the due-today list and as the final, case-insensitive sort
     * key.
     */
    val nama: String get() = secret.name
    /** true kalau harga (dari tag secret atau profile) sudah diisi. */
    val hargaSudahDiisi: Boolean get() = harga > 0
}

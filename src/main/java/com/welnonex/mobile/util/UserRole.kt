package com.welnonex.mobile.util

/**
 * Role akun aplikasi HOTSPOTKU.
 */
enum class UserRole(val label: String, val deskripsi: String) {
    ADMIN(
        "Admin",
        "Akses penuh: semua menu, pengaturan, backup, dan laporan keuangan."
    ),
    KASIR(
        "Kasir",
        "Jual voucher, tandai lunas tagihan PPP, lihat laporan penjualan."
    );

    /**
     * A null role also resolves to KASIR, so only an explicit "ADMIN" ever grants full access.
     */
    companion object {
        /** Nilai selain "ADMIN" (tanpa peduli huruf besar/kecil) jatuh ke KASIR. */
        fun fromName(raw: String?): UserRole =
            if (raw.equals("ADMIN", ignoreCase = true)) ADMIN else KASIR
    }
}

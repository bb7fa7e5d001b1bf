package com.welnonex.mobile.util

/**
 * Hak akses multi-user — aturan tunggal matriks menu dan aksi per peran.
 *
 * Menentukan rute mana yang boleh dibuka, menu mana yang tampil, aksi mana yang khusus Admin,
 * serta validasi format PIN.
 */
object Akses {

    // ---- hak buka (navigasi) ----

    /** Rute yang boleh dibuka Kasir. Tiap menu tambahan = satu baris di sini. */
    private val KASIR_MENU = setOf(
        "dashboard", "voucher", "users", "active",
        "ppp", "pppoffline", "ppptagihan", "selling",
        // Dibuka dari Hotspot Users hanya sesudah PIN admin diterima.
        "edituser",
    )

    /**
     * Dapat **membuka** rute untuk peran ini. Admin membuka semua; Kasir hanya rute di [KASIR_MENU].
     */
    fun bolehBuka(role: UserRole, route: String): Boolean = when (role) {
        UserRole.ADMIN -> true
        UserRole.KASIR -> route in KASIR_MENU
    }

    /** Saring daftar rute menu ke yang terlihat untuk [role]. */
    fun saringMenu(role: UserRole, routes: List<String>): List<String> = routes.filter { bolehBuka(role, it) }

    /** Apakah item menu rute ini muncul di drawer untuk [role]. */
    fun tampilkanDiDrawer(role: UserRole, route: String): Boolean = bolehBuka(role, route)

    // ---- hak kerja (aksi) ----

    /** Aksi yang hanya boleh Admin. */
    val AKSI_PEMILIK = setOf(
        "generate_voucher", "tambah_user_hotspot", "edit_user_hotspot",
        "tambah_ppp_secret", "edit_ppp_secret", "hapus_ppp_secret",
    )

    /** Daftar aksi sensitif. */
    val AKSI_SENSITIF = listOf("hapus_batch_voucher", "hapus_user_hotspot", "hapus_ppp_secret", "edit_user_hotspot", "restore_backup", "kelola_pengguna", "ubah_harga_profile", "billing_automation", "isolir_template", "keluar_aplikasi")

    /** True bila [role] Admin dan [aksi] termasuk aksi khusus pemilik. */
    fun aksiPemilik(role: UserRole, aksi: String): Boolean = role == UserRole.ADMIN && aksi in AKSI_PEMILIK

    // ---- PIN ----

    /** PIN valid: 4–8 karakter, semuanya digit. */
    fun pinValid(pin: String): Boolean = pin.length in 4..8 && pin.all { it.isDigit() }

    /** Label peran untuk UI — kanonik di [UserRole.label]. */
    fun label(role: UserRole): String = role.label
}

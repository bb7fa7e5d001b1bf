package com.welnonex.mobile.util

/**
 * Kode akun COA khusus-aplikasi WelnoNex: kas, piutang, pendapatan, dan beban.
 */
object Accounts {
    const val KAS = "1-1000"
    const val PENDAPATAN_VOUCHER = "4-1000"
    const val PENDAPATAN_PPP = "4-2000"

    /** Piutang usaha. */
    const val PIUTANG = "1-2000"

    /** Beban operasional umum. */
    const val BEBAN_OPERASIONAL = "5-1000"
    const val BEBAN_GAJI = "5-2000"
    const val BEBAN_SEWA = "5-3000"
    const val BEBAN_LISTRIK = "5-4000"
    const val BEBAN_ALAT = "5-5000"
    const val BEBAN_LAIN = "5-9000"

    /** Nama tampil untuk kode akun (fallback ke kode mentah bila tak dikenal). */
    fun name(code: String): String = names[code] ?: code

    val EXPENSE_ACCOUNTS: List<String> = listOf(
        BEBAN_OPERASIONAL, BEBAN_GAJI, BEBAN_SEWA, BEBAN_LISTRIK, BEBAN_ALAT, BEBAN_LAIN,
    )

    fun isExpense(code: String) = code.startsWith("5-")
    fun isRevenue(code: String) = code.startsWith("4-")

    private val names = mapOf(
        KAS to "Kas",
        PIUTANG to "Piutang Usaha",
        PENDAPATAN_VOUCHER to "Pendapatan Voucher Hotspot",
        PENDAPATAN_PPP to "Pendapatan PPP / Bulanan",
        BEBAN_OPERASIONAL to "Beban Operasional",
        BEBAN_GAJI to "Beban Gaji",
        BEBAN_SEWA to "Beban Sewa",
        BEBAN_LISTRIK to "Beban Listrik & Internet",
        BEBAN_ALAT to "Beban Pembelian Alat",
        BEBAN_LAIN to "Beban Lain-lain",
    )
}

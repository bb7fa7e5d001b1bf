package com.welnonex.mobile.util

import com.welnonex.mobile.data.PppSecret

/** Kode pembantu komentar/tag pada secret PPP/Hotspot — murni (regex), tanpa
 *  Android.
 *
 *  Komentar secret MikroTik menyimpan penanda layanan:
 *  `[Due:N]` (jatuh tempo), `[Paid:YYYY-MM]` (terakhir bayar), `[Price:..]` (harga
 *  paket), 'profil isolir' (profile ber-"isolir" atau komentar `ISOLIR`),
 *  dan nomor WA dalam komentar. */
object TagSecret {
    private val RE_DUE = Regex("""\[Due:(\d+)\]""")
    /**
     * Hanya format YYYY-MM yang diterima. Bulan tidak divalidasi, jadi 2024-13 tetap lolos.
     */
    private val RE_PAID = Regex("""\[Paid:([0-9]{4}-[0-9]{2})\]""")
    /**
     * Pencocokan non-greedy berhenti di ']' pertama. Huruf besar dan kecil pada tag diabaikan,
     * berbeda dari Due dan Paid.
     */
    private val RE_PRICE = Regex("""\[Price:(.*?)\]""", RegexOption.IGNORE_CASE)
    /**
     * Pola ini peka huruf besar, jadi "isolir" dalam komentar tidak dihitung. Profil dicek tanpa
     * peduli huruf besar.
     */
    private val RE_ISOLIR = Regex("ISOLIR")

    /** Tanggal jatuh tempo (1..31) dari `[Due:N]`; null bila tak ada/tak valid. */
    fun dueDay(comment: String): Int? =
        RE_DUE.find(comment)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..31 }

    /** Periode terakhir bayar "YYYY-MM" dari `[Paid:..]`; null bila belum pernah. */
    fun paidPeriod(comment: String): String? =
        RE_PAID.find(comment)?.groupValues?.getOrNull(1)

    /** Nilai dari `[Price:..]`; 0 bila tak ada/tak bisa dibaca. Tanda titik
     *  (pemisah ribuan ala ID) dan koma dibuang sebelum membaca angka. */
    fun price(comment: String): Int {
        val m = RE_PRICE.find(comment) ?: return 0
        // Contoh: "150.000" dan "150,000" sama-sama terbaca 150000. Desimal seperti "1,5" ikut
        // menjadi 15, dan nilai yang melampaui Int menghasilkan 0.
        return m.groupValues[1].replace(".", "").replace(",", "").trim().toIntOrNull() ?: 0
    }

    /** Secret dianggap 'di profil isolir' bila profile-nya memuat "isolir" (tanpa
     *  peduli huruf besar) atau komentarnya memuat kata `ISOLIR`. */
    fun isolir(secret: PppSecret): Boolean =
        secret.profile.contains("isolir", ignoreCase = true) || RE_ISOLIR.containsMatchIn(secret.comment)

    // Nomor WA pertama dalam komentar, lewat WaNumber
    fun phone(comment: String) = WaNumber.firstPhoneIn(comment)
}

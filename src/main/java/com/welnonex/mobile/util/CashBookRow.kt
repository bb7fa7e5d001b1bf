package com.welnonex.mobile.util

/** Satu baris buku kas: tanggal, waktu, keterangan, referensi, debit, kredit, dan saldo. */
data class CashBookRow(
    val date: String,
    val time: String,
    val description: String,
    val ref: String,
    val debit: Int,
    val credit: Int,
    val balance: Int,
)

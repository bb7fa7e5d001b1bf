package com.welnonex.mobile.util

/**
 * Entri jurnal berpasangan: satu akun debit dan satu akun kredit dengan nominal yang sama.
 */
data class JournalEntry(
    val date: String,
    val time: String,
    val ref: String,
    val description: String,
    val debitAccount: String,
    val creditAccount: String,
    val amount: Int,
) {
    /**
     * Names are looked up again on every access and are not stored in the entry.
     */
    val debitName get() = Accounts.name(debitAccount)
    val creditName get() = Accounts.name(creditAccount)
}

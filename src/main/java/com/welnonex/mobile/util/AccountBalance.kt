package com.welnonex.mobile.util

/** Balance of one account after aggregating a trial balance. */
data class AccountBalance(val code: String, val debit: Int, val credit: Int) {
    val name get() = Accounts.name(code)
    /**
     * Positive when debits exceed credits, whatever the account type; normalBalance flips the sign
     * for revenue.
     */
    val balance get() = debit - credit
    /** Saldo normal: revenue → kredit - debit; else debit-credit. */
    val normalBalance get() = if (Accounts.isRevenue(code)) credit - debit else debit - credit
}

package com.welnonex.mobile.data

/** Satu voucher hasil generate. */
data class GeneratedVoucher(val username: String, val password: String)

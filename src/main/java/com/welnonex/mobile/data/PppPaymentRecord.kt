/*
 * Stores one payment entry, with a fresh random UUID id unless one is given.
 */
package com.welnonex.mobile.data

import java.util.UUID

data class PppPaymentRecord(
    val id: String = UUID.randomUUID().toString(),
    val date: String,
    val time: String,
    val customer: String,
    val profile: String,
    val period: String,
    val amount: Int,
    val note: String = "",
    val fromRouter: Boolean = false
) {
    /**
     * Returns the first seven characters of date; a shorter date throws
     * StringIndexOutOfBoundsException.
     */
    val month get() = date.substring(0, 7)
}

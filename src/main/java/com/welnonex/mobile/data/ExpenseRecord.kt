/*
 * Holds one expense, which gets a fresh random UUID id unless one is passed in.
 */
package com.welnonex.mobile.data

import java.util.UUID

data class ExpenseRecord(
    val id: String = UUID.randomUUID().toString(),
    val date: String,
    val time: String,
    val account: String,
    val description: String,
    val amount: Int,
    val note: String = ""
) {
    /**
     * Takes the first seven characters of date and throws StringIndexOutOfBoundsException if date
     * is shorter than that.
     */
    val month: String get() = date.substring(0, 7)
}

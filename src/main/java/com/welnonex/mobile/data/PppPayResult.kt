/*
 * Outcome with flag and message; amount defaults to 0, profile empty.
 */
package com.welnonex.mobile.data

data class PppPayResult(
    val ok: Boolean,
    val message: String,
    val amount: Int = 0,
    val profile: String = ""
)

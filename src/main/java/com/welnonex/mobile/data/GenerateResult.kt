/*
 * Carries a success flag, a message and vouchers as pairs of strings.
 */
package com.welnonex.mobile.data

data class GenerateResult(val ok: Boolean, val message: String, val vouchers: List<Pair<String, String>>)

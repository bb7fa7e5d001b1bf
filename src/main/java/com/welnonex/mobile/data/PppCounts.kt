/*
 * Groups three integer counts, each defaulting to zero when omitted.
 */
package com.welnonex.mobile.data

data class PppCounts(
    val secrets: Int = 0,
    val active: Int = 0,
    val profiles: Int = 0
)

/*
 * Four integer totals, hotspot and PPP by day and month, all defaulting to zero.
 */
package com.welnonex.mobile.data

data class IncomeSummary(
    val hotspotToday: Int = 0,
    val hotspotMonth: Int = 0,
    val pppToday: Int = 0,
    val pppMonth: Int = 0
)

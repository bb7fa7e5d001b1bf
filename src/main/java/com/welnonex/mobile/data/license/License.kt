/*
 * Data record tying a license code to one device, customer and store.
 */
package com.welnonex.mobile.data.license

data class License(
    val code: String,
    val deviceId: String,
    val customerName: String,
    val storeName: String,
    val activatedAt: Long
)

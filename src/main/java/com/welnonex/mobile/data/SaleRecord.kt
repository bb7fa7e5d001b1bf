package com.welnonex.mobile.data

import java.util.UUID

/**
 * SaleRecord — mewakili satu catatan penjualan / pemesanan voucher.
 */
data class SaleRecord(
    val id: String = UUID.randomUUID().toString(),
    val date: String,       // "yyyy-MM-dd"
    val time: String,
    val qty: Int,
    val profile: String,
    val priceEach: Int,
    val amount: Int,
    val note: String = ""
) {
    /** Prefix bulan (YYYY-MM) untuk filter cepat per bulan. */
    val month: String get() = date.substring(0, 7)
}

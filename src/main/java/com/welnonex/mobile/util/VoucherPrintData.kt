package com.welnonex.mobile.util

/** Data voucher untuk dicetak/dibagikan sebagai PDF. */
data class VoucherPrintData(
    val username: String,
    val password: String,
    val hotspotName: String = "",
    val dnsName: String = "",
    val validity: String = "",
    val timeLimit: String = "",
    val dataLimit: String = "",
    val price: String = "",
    val currency: String = "Rp",
    val profile: String = "",
    val comment: String = "",
    val number: Int = 0,
)

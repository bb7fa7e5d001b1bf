package com.welnonex.mobile.ui

import com.welnonex.mobile.util.VoucherPrintData

/**
 * Data cetak voucher dari layar Edit User; identitas router menjadi judul struk.
 * Struk ESC/POS tidak punya baris untuk rate limit, shared users dan prefix.
 */
@Suppress("UNUSED_PARAMETER")
internal fun userVoucherPrintData(
    identityName: String,
    userName: String,
    password: String,
    uptime: String,
    comment: String,
    rateLimit: String,
    sharedUsers: String,
    prefix: String,
): VoucherPrintData = VoucherPrintData(
    username = userName,
    password = password,
    hotspotName = identityName,
    timeLimit = uptime,
    comment = comment,
)

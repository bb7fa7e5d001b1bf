package com.welnonex.mobile.ui

import com.welnonex.mobile.data.CustomerPlace
import com.welnonex.mobile.data.PppSecret

/** Baris PPPoE yang sedang tidak tersambung, dipadankan ke data pelanggan. */
private data class OfflineRow(
    val secret: PppSecret,
    val customer: CustomerPlace?,
    val phone: String,
    val wa: String,
) {
    /** true bila profil atau komentar akun ini memuat penanda isolir. */
    val isolated: Boolean
        get() = secret.profile.contains("isolir", ignoreCase = true) ||
            secret.comment.contains("ISOLIR", ignoreCase = true)
}

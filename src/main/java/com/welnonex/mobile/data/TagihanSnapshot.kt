package com.welnonex.mobile.data

/** Data tagihan PPP dari satu koneksi router: secret, nama yang online, harga per profile, masa tenggang. */
data class TagihanSnapshot(
    val secrets: List<PppSecret>,
    val onlineNames: Set<String>,
    val hargaProfile: Map<String, Int>,
    val gracePeriod: Int,
)

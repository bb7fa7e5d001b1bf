package com.welnonex.mobile.data

/**
 * Host Hotspot yang dibaca dari satu baris data router.
 * Kolom yang tidak ada di baris diisi string kosong.
 */
data class HotspotHost(
    val id: String,
    val macAddress: String,
    val address: String,
    val toAddress: String,
    val server: String,
    val comment: String
) {
    companion object {
        /**
         * Keys are the router's field names, with ".id" as the row identifier; a missing key gives
         * "" and never null, so callers test for empty rather than null.
         */
        fun from(row: Map<String, String>) = HotspotHost(
            id = row[".id"] ?: "",
            macAddress = row["mac-address"] ?: "",
            address = row["address"] ?: "",
            toAddress = row["to-address"] ?: "",
            server = row["server"] ?: "",
            comment = row["comment"] ?: ""
        )
    }
}

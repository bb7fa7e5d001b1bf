/*
 * Holds one profile row, parsed from a string map into typed fields.
 */
package com.welnonex.mobile.data

data class PppProfile(
    val id: String,
    val name: String,
    val localAddress: String,
    val remoteAddress: String,
    val rateLimit: String,
    val comment: String,
    val disabled: Boolean
) {
    companion object {
        /**
         * Absent keys become empty strings; disabled is true only for exactly true or yes, so
         * other casing, other values or a missing key give false.
         */
        fun from(row: Map<String, String>) = PppProfile(
            id = row[".id"].orEmpty(),
            name = row["name"].orEmpty(),
            localAddress = row["local-address"].orEmpty(),
            remoteAddress = row["remote-address"].orEmpty(),
            rateLimit = row["rate-limit"].orEmpty(),
            comment = row["comment"].orEmpty(),
            disabled = row["disabled"] == "true" || row["disabled"] == "yes"
        )
    }
}

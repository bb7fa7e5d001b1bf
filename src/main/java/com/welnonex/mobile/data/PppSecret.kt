/*
 * Maps one row of string fields, keyed by hyphenated names such as "local-address", onto a secret
 * record, and any missing key becomes "".
 */
package com.welnonex.mobile.data

data class PppSecret(
    val id: String,
    val name: String,
    val password: String,
    val profile: String,
    val service: String,
    val localAddress: String,
    val remoteAddress: String,
    val comment: String,
    val disabled: Boolean,
) {
    companion object {
        /**
         * disabled is true only for the text "true" or "yes", so any other value, or no value,
         * gives false.
         */
        fun from(row: Map<String, String>) = PppSecret(
            id = row[".id"] ?: "",
            name = row["name"] ?: "",
            password = row["password"] ?: "",
            profile = row["profile"] ?: "",
            service = row["service"] ?: "",
            localAddress = row["local-address"] ?: "",
            remoteAddress = row["remote-address"] ?: "",
            comment = row["comment"] ?: "",
            disabled = row["disabled"] == "true" || row["disabled"] == "yes",
        )
    }
}

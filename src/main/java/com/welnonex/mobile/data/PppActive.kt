/*
 * Holds one active entry whose fields are all copied as text from a string-keyed row.
 */
package com.welnonex.mobile.data

data class PppActive(
    val id: String,
    val name: String,
    val address: String,
    val uptime: String,
    val callerId: String,
    val service: String
) {
    companion object {
        /**
         * Missing keys become empty strings, so an empty map yields all-blank fields; key
         * caller-id feeds callerId.
         */
        fun from(row: Map<String, String>) = PppActive(
            id = row[".id"].orEmpty(),
            name = row["name"].orEmpty(),
            address = row["address"].orEmpty(),
            uptime = row["uptime"].orEmpty(),
            callerId = row["caller-id"].orEmpty(),
            service = row["service"].orEmpty()
        )
    }
}

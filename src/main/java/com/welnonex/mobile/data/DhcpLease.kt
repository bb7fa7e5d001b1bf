/*
 * Models one DHCP lease with every field kept as a string except disabled, and builds instances
 * from a row that maps string keys to string values.
 */
package com.welnonex.mobile.data

data class DhcpLease(
    val id: String,
    val address: String,
    val macAddress: String,
    val server: String,
    val status: String,
    val expiresAfter: String,
    val hostName: String,
    val comment: String,
    val disabled: Boolean
) {
    companion object {
        /**
         * A missing key becomes an empty string, and disabled is true only when the row's value is
         * exactly "true" or "yes", so any other value or an absent key gives false.
         */
        fun from(row: Map<String, String>): DhcpLease {
            return DhcpLease(
                id = row[".id"].orEmpty(),
                address = row["address"].orEmpty(),
                macAddress = row["mac-address"].orEmpty(),
                server = row["server"].orEmpty(),
                status = row["status"].orEmpty(),
                expiresAfter = row["expires-after"].orEmpty(),
                hostName = row["host-name"].orEmpty(),
                comment = row["comment"].orEmpty(),
                disabled = row["disabled"] == "true" || row["disabled"] == "yes"
            )
        }
    }
}

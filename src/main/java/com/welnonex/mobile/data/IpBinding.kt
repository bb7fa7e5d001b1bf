/*
 * Converts one string row into a typed IP binding. A missing key, even ".id", gives an empty
 * string rather than an error, and disabled is true only for "true" or "yes".
 */
package com.welnonex.mobile.data

data class IpBinding(
    val id: String,
    val macAddress: String,
    val address: String,
    val server: String,
    val comment: String,
    val disabled: Boolean
) {
    companion object {
        fun from(row: Map<String, String>): IpBinding = IpBinding(
            id = row[".id"].orEmpty(),
            macAddress = row["mac-address"].orEmpty(),
            address = row["address"].orEmpty(),
            server = row["server"].orEmpty(),
            comment = row["comment"].orEmpty(),
            disabled = row["disabled"] == "true" || row["disabled"] == "yes"
        )
    }
}

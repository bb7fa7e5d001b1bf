/*
 * Builds a typed hotspot user from one row of string key-value pairs. Each field reads a fixed key
 * and falls back to an empty string when that key is absent, so no field is ever null. The traffic
 * and address fields default to empty, so a user can also be built without them.
 */
package com.welnonex.mobile.data

data class HotspotUser(
    val id: String,
    val name: String,
    val password: String,
    val profile: String,
    val server: String,
    val disabled: Boolean,
    val limitUptime: String,
    val limitBytesTotal: String,
    val comment: String,
    val uptime: String = "",
    val bytesIn: String = "",
    val bytesOut: String = "",
    val address: String = ""
) {
    companion object {
        fun from(row: Map<String, String>): HotspotUser = HotspotUser(
            id = row[".id"].orEmpty(),
            name = row["name"].orEmpty(),
            password = row["password"].orEmpty(),
            profile = row["profile"].orEmpty(),
            server = row["server"].orEmpty(),
            disabled = row["disabled"] == "true" || row["disabled"] == "yes",
            limitUptime = row["limit-uptime"].orEmpty(),
            limitBytesTotal = row["limit-bytes-total"].orEmpty(),
            comment = row["comment"].orEmpty(),
            uptime = row["uptime"].orEmpty(),
            bytesIn = row["bytes-in"].orEmpty(),
            bytesOut = row["bytes-out"].orEmpty(),
            address = row["address"].orEmpty()
        )
    }
}

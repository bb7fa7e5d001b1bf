/*
 * Models one active session as plain strings, built from a key-value row.
 */
package com.welnonex.mobile.data

data class ActiveUser(val id: String, val user: String, val address: String, val macAddress: String, val server: String, val uptime: String, val sessionTimeLeft: String, val bytesIn: String, val bytesOut: String) {
    /**
     * Maps hyphenated row keys to fields; absent keys become empty strings rather than null.
     */
    companion object { fun from(row: Map<String, String>) = ActiveUser(row[".id"].orEmpty(), row["user"].orEmpty(), row["address"].orEmpty(), row["mac-address"].orEmpty(), row["server"].orEmpty(), row["uptime"].orEmpty(), row["session-time-left"].orEmpty(), row["bytes-in"].orEmpty(), row["bytes-out"].orEmpty()) }
}

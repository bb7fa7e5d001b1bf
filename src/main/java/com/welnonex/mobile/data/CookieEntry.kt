/*
 * Holds one active hotspot cookie, built from a key-value row where any missing key becomes an
 * empty string.
 */
package com.welnonex.mobile.data

/** Cookie hotspot aktif. */
data class CookieEntry(val id: String, val user: String, val macAddress: String, val domain: String, val expiresIn: String) {
    companion object {
        fun from(row: Map<String, String>) = CookieEntry(
            row[".id"] ?: "", row["user"] ?: "",
            row["mac-address"] ?: "", row["domain"] ?: "",
            row["expires-in"] ?: ""
        )
    }
}

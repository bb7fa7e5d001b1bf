/*
 * Holds one hotspot profile read from a string map keyed by names such as ".id" and "on-login".
 * Its pricing fields come from comma-separated positions in onLogin, and each getter splits that
 * text again on every access.
 */
package com.welnonex.mobile.data

import com.welnonex.mobile.util.RosDate

/** Profil hotspot (paket harga/validitas). */
data class UserProfile(
    val id: String,
    val name: String,
    val sharedUsers: String,
    val rateLimit: String,
    val onLogin: String,
    val addressPool: String = "",
) {
    // on-login dipisah koma: [1]=mode expired, [2]=harga, [3]=validitas, [4]=harga jual, [6]=lock user
    val expMode: String get() = onLogin.split(",").getOrElse(1) { "" }
    /**
     * If onLogin has fewer parts than a getter's index needs, for example "x,y" for price, the
     * getter returns "" instead of throwing.
     */
    val price: String get() = onLogin.split(",").getOrElse(2) { "" }
    val validity: String get() = onLogin.split(",").getOrElse(3) { "" }
    val sellingPrice: String get() = onLogin.split(",").getOrElse(4) { "" }
    /**
     * Index 5 is never read, so lockUser is empty unless onLogin has at least seven parts.
     */
    val lockUser: String get() = onLogin.split(",").getOrElse(6) { "" }

    // Skrip on-login terisi tetapi belum memuat penanda RosDate.SCRIPT_MARKER
    val legacyDateScript: Boolean
        get() = onLogin.isNotBlank() && !onLogin.contains(RosDate.SCRIPT_MARKER)

    companion object {
        // Keys missing from the row become empty strings.
        fun from(row: Map<String, String>) = UserProfile(
            id = row[".id"].orEmpty(), name = row["name"].orEmpty(),
            sharedUsers = row["shared-users"].orEmpty(), rateLimit = row["rate-limit"].orEmpty(),
            onLogin = row["on-login"].orEmpty(), addressPool = row["address-pool"].orEmpty(),
        )
    }
}

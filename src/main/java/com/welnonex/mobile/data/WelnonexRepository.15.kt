package com.welnonex.mobile.data

import com.welnonex.mobile.api.RouterOsApi

object WelnonexRepository {
    // Adds the address to the router's "Isolir" firewall address list unless an entry
    // for it exists already; router errors are swallowed.
    private suspend fun addIsolirAddress(api: RouterOsApi, ip: String) {
        // Blank input never reaches the router.
        if (ip.isBlank()) return
        runCatching {
            val rows = api.comm("/ip/firewall/address-list/print", listOf("?list" to "Isolir")).rows
            // Exact string match, so a differently formatted equal address is added again.
            if (rows.none { it["address"] == ip }) {
                api.comm("/ip/firewall/address-list/add", listOf("list" to "Isolir", "address" to ip, "comment" to "welnonex-isolir"))
            }
        }
    }

}

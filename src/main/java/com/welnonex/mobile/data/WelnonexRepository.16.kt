package com.welnonex.mobile.data

object WelnonexRepository {
    private val client = ApiClient()

    // ---------------- Isolir setup status ----------------

    /**
     * Inspect current RouterOS configuration for Isolir-required objects.
     * Each check runs independently — if one fails the others still report.
     */
    suspend fun isolirSetupStatus(session: RouterSession): IsolirSetupStatus {
        val api = client.ensure(session)
        val base = IsolirSetupStatus()

        // Check proxy
        var s = base.runCatching {
            val rows = api.comm("/ip/proxy/print")
            val pxy = rows.rows.firstOrNull()
            copy(
                proxyOk = true,
                proxyEnabled = pxy?.get("enabled") == "true",
                proxyPort = pxy?.get("port")?.toIntOrNull() ?: 0,
            )
        }.getOrDefault(base)
        // Isolir profile and its on-up script
        val profile = resolveIsolirProfile(session)
        if (profile != null) {
            val has = runCatching {
                val rows = api.comm("/ppp/profile/print", listOf("?name" to profile))
                // The profile counts as scripted when its on-up text mentions address-list; a
                // query failure reports false while still recording the profile name.
                rows.rows.firstOrNull()?.get("on-up")?.contains("address-list") == true
            }.getOrDefault(false)
            s = s.copy(profile = profile, hasScripts = has)
        }
        // Address list count
        runCatching {
            val rows = api.comm("/ip/firewall/address-list/print", listOf("?list" to "Isolir"))
            s = s.copy(isolatedCount = rows.rows.size)
        }
        // Proxy deny rule
        runCatching {
            val rows = api.comm("/ip/proxy/access/print", listOf("?comment" to "Deny All Isolir"))
            s = s.copy(denyRule = rows.rows.isNotEmpty())
        }
        // NAT rule
        runCatching {
            val rows = api.comm("/ip/firewall/nat/print", listOf("?comment" to "Welnonex Transparent Proxy Isolir"))
            s = s.copy(natRule = rows.rows.isNotEmpty())
        }
        // HTML file: webproxy/error.html first, then error.html
        runCatching {
            val rows1 = api.comm("/file/print", listOf("?name" to "webproxy/error.html"))
            s = s.copy(
                htmlPresent = rows1.rows.isNotEmpty() ||
                    api.comm("/file/print", listOf("?name" to "error.html")).rows.isNotEmpty()
            )
        }

        return s
    }
}

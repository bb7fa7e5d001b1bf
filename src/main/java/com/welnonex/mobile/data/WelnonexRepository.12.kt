package com.welnonex.mobile.data

import com.welnonex.mobile.api.RouterOsApi

object WelnonexRepository {
    private val client = ApiClient()

    suspend fun removePppActive(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ppp/active/remove", listOf(".id" to id)).ok
    }

    // PPP: servers + secrets
    suspend fun pppServers(session: RouterSession): List<PppServer> {
        val api = client.ensure(session)
        val reply = api.comm("/interface/print", listOf("?type" to "pppoe-server"))
        return reply.rows.map { PppServer.from(it) }
    }

    suspend fun isolirUsers(session: RouterSession): List<PppSecret> {
        val api = client.ensure(session)
        val rows = api.comm("/ppp/secret/print").rows.map { PppSecret.from(it) }
        // A secret counts as isolated when its profile name contains "isolir"
        // or its comment carries the ISOLIR tag.
        return rows.filter { u ->
            u.profile.lowercase().contains("isolir") || u.comment.contains("ISOLIR", ignoreCase = true)
        }
    }

    suspend fun resolveIsolirProfile(session: RouterSession): String? {
        val api = client.ensure(session)
        val names = api.comm("/ppp/profile/print").rows.mapNotNull { it["name"] }
        // Prefer the exact name "profile-isolir", then exact "isolir", then any name containing
        // "isolir", all case-insensitive; null when no profile matches.
        return names.firstOrNull { it.equals("profile-isolir", true) }
            ?: names.firstOrNull { it.equals("isolir", true) }
            ?: names.firstOrNull { it.contains("isolir", true) }
    }

    private suspend fun clearAddressField(api: RouterOsApi, id: String, field: String) {
        val set = api.comm("/ppp/secret/set", listOf(".id" to id, field to ""))
        // Fall back to unset when setting the field to an empty string is rejected.
        if (!set.ok) api.comm("/ppp/secret/unset", listOf("numbers" to id, "value-name" to field))
    }

    private suspend fun kickActivePpp(api: RouterOsApi, username: String) {
        // A blank name would make a meaningless query, so nothing is kicked.
        if (username.isBlank()) return
        // Failures are swallowed, so kicking active sessions is best-effort and never throws.
        runCatching {
            api.comm("/ppp/active/print", listOf("?name" to username)).rows.forEach { row ->
                val activeId = row[".id"].orEmpty()
                api.comm("/ppp/active/remove", listOf(".id" to activeId))
            }
        }
    }
}

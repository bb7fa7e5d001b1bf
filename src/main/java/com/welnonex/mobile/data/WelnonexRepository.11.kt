package com.welnonex.mobile.data

class WelnonexRepository {

    companion object {
        /**
         * Every repository instance shares this one client because it lives in the companion
         * object.
         */
        private val client = ApiClient()
    }

    suspend fun pppProfiles(session: RouterSession): List<PppProfile> {
        val api = client.ensure(session)
        return api.comm("/ppp/profile/print").rows.map { PppProfile.from(it) }
    }

    suspend fun addPppProfile(
        session: RouterSession, name: String, localAddress: String, remoteAddress: String,
        rateLimit: String, comment: String,
    ): Boolean {
        val api = client.ensure(session)
        val args = mutableListOf("name" to name)
        // Blank optional fields are left out of the request rather than sent as empty values.
        if (!localAddress.isBlank()) args += "local-address" to localAddress
        if (!remoteAddress.isBlank()) args += "remote-address" to remoteAddress
        if (!rateLimit.isBlank()) args += "rate-limit" to rateLimit
        if (!comment.isBlank()) args += "comment" to comment
        return api.comm("/ppp/profile/add", args).ok
    }

    suspend fun setPppProfileDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        val api = client.ensure(session)
        return api.comm(
            "/ppp/profile/set",
            listOf(".id" to id, "disabled" to if (disabled) "yes" else "no"),
        ).ok
    }

    suspend fun removePppProfile(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ppp/profile/remove", listOf(".id" to id)).ok
    }

    /** Update name, addresses, rate limit or comment; blank fields are not sent. */
    suspend fun updatePppProfile(
        session: RouterSession,
        id: String,
        name: String,
        localAddress: String,
        remoteAddress: String,
        rateLimit: String,
        comment: String,
    ): Boolean {
        val api = client.ensure(session)
        // The name is always sent, even when blank; only the other fields are skipped when blank.
        val args = mutableListOf(".id" to id, "name" to name)
        if (!localAddress.isBlank()) args += "local-address" to localAddress
        if (!remoteAddress.isBlank()) args += "remote-address" to remoteAddress
        if (!rateLimit.isBlank()) args += "rate-limit" to rateLimit
        if (!comment.isBlank()) args += "comment" to comment
        return api.comm("/ppp/profile/set", args).ok
    }

    suspend fun pppActive(session: RouterSession): List<PppActive> {
        val api = client.ensure(session)
        return api.comm("/ppp/active/print").rows.map { PppActive.from(it) }
    }

    /**
     * Names of enabled PPP secrets that are not currently active.
     * Returns null when the background API connection is not available.
     */
    suspend fun pppOfflineSnapshot(session: RouterSession): Set<String>? {
        // Null means the background connection is unavailable, so callers can tell "unknown" apart
        // from an empty set, where nobody is offline.
        val api = client.ensureBackground(session) ?: return null
        // Active sessions with no name are dropped, so they never count a secret as online.
        val active = api.comm("/ppp/active/print").rows
            .mapNotNull { it["name"] }.toSet()
        val secrets = api.comm("/ppp/secret/print").rows.map { PppSecret.from(it) }
        return secrets.filter { it.name !in active && !it.disabled }
            .map { it.name }.toSet()
    }

}

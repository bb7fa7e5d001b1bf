package com.welnonex.mobile.data

class WelnonexRepository {
    suspend fun addUser(session: RouterSession, server: String, name: String, password: String, profile: String, timeLimit: String, dataLimit: String, comment: String): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Voucher users have the same name and password; the comment prefix marks the user mode
        val usermode = if (name == password) "vc-" else "up-"
        val args = mutableListOf("name" to name, "password" to password, "profile" to profile, "disabled" to "no", "comment" to usermode + comment)
        // Blank or "all" leaves the server unset.
        if (server.isNotBlank() && server != "all") args += "server" to server
        // Blank or "0" means no limit is sent.
        if (timeLimit.isNotBlank() && timeLimit != "0") args += "limit-uptime" to timeLimit
        if (dataLimit.isNotBlank() && dataLimit != "0") args += "limit-bytes-total" to dataLimit
        val r = api.comm("/ip/hotspot/user/add", args)
        return if (r.ok) Pair(true, "User $name ditambahkan") else Pair(false, "Gagal menambahkan $name: ${r.traps.firstOrNull() ?: "router menolak (cek profile/server)"}")
    }

    suspend fun setUserDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/user/set", listOf(".id" to id, "disabled" to if (disabled) "yes" else "no")).ok
    }

    suspend fun removeUsers(session: RouterSession, ids: List<String>): BulkRemoveResult {
        val api = client.ensure(session)
        var removed = 0; var failed = 0; var firstError = ""
        // Duplicate ids are removed once, so a repeated id is not counted as a failure; the total
        // reports distinct ids.
        ids.distinct().forEach { id ->
            val r = api.comm("/ip/hotspot/user/remove", listOf(".id" to id))
            // Only the first error is kept, and it stays empty if the failed reply carried no
            // trap.
            if (r.ok) removed++ else { failed++; if (firstError.isBlank()) firstError = r.traps.firstOrNull().orEmpty() }
        }
        return BulkRemoveResult(ids.distinct().size, removed, failed, firstError)
    }

    suspend fun removeUsersByComment(session: RouterSession, comment: String): BulkRemoveResult {
        // A blank comment removes nothing and never queries the router.
        if (comment.isBlank()) return BulkRemoveResult(0, 0)
        val api = client.ensure(session)
        // Rows without an id are skipped rather than passed to remove.
        val ids = api.comm("/ip/hotspot/user/print", listOf("?comment" to comment)).rows.mapNotNull { it[".id"] }.filter { it.isNotBlank() }
        return if (ids.isEmpty()) BulkRemoveResult(0, 0) else removeUsers(session, ids)
    }

    companion object {
        private val client = ApiClient()
    }
}

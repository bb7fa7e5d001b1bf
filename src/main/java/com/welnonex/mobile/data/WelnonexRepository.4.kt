package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosResponse
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.util.Formatters
import com.welnonex.mobile.util.VoucherBatch

object WelnonexRepository {
    private val client = ApiClient()

    suspend fun generateUsers(
        session: RouterSession,
        qty: Int, server: String, userMode: String, charType: String, length: Int,
        prefix: String, profile: String, timeLimit: String, dataLimit: String, comment: String
    ): GenerateResult {
        val api = client.ensure(session)
        val created = mutableListOf<Pair<String, String>>()
        var failMsg = ""
        // "uc" users get the same string as name and password and are tagged "vc"; every other
        // mode gets a separate numeric password and is tagged "up".
        val mode = if (userMode == "uc") "vc" else "up"
        val batch = VoucherBatch.label(profile, comment)
        val batchComment = VoucherBatch.build(mode, batch)
        val tl = if (timeLimit.isBlank()) "0" else timeLimit
        val dl = if (dataLimit.isBlank()) "0" else dataLimit

        repeat(qty) {
            val u = prefix + Formatters.randByType(charType, length)
            val p = if (userMode == "uc") u else Formatters.randN(length)
            val attrs = mutableListOf("name" to u, "password" to p, "profile" to profile, "comment" to batchComment)
            // "all" or blank means the user is not bound to a single hotspot server.
            if (server.isNotBlank() && server != "all") attrs.add("server" to server)
            // A blank or "0" limit is left out of the add request entirely, so no limit attribute
            // is sent.
            if (tl.isNotBlank() && tl != "0") attrs.add("limit-uptime" to tl)
            if (dl.isNotBlank() && dl != "0") attrs.add("limit-bytes-total" to dl)
            val r = api.comm("/ip/hotspot/user/add", attrs)
            if (r.ok) created.add(u to p)
            else if (failMsg.isBlank()) failMsg = r.traps.firstOrNull() ?: "router menolak (cek profile \"$profile\")"
        }

        // Success needs every add to succeed; on a partial run the created pairs are still
        // returned, and the message shows only the first router error.
        val ok = created.size == qty
        val msg = when {
            ok -> "$qty voucher dibuat"
            created.isEmpty() -> "Generate gagal: $failMsg"
            else -> "Hanya ${created.size}/$qty voucher dibuat: $failMsg"
        }
        return GenerateResult(ok, msg, created)
    }

    suspend fun hotspotUserById(session: RouterSession, id: String): HotspotUser? {
        val api = client.ensure(session)
        // Returns null when no user has this id.
        return api.comm("/ip/hotspot/user/print", listOf("?.id" to id)).rows.firstOrNull()
            ?.let { HotspotUser.from(it) }
    }

    /** Save an edited user. Blank limits are written as "0". */
    suspend fun setHotspotUser(
        session: RouterSession, id: String, server: String, name: String, password: String,
        profile: String, disabled: Boolean, timeLimit: String, dataLimit: String, comment: String,
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        hotspotUserById(session, id)
        val c = comment.trim().let {
            val cm = if (name == password) "vc-" else "up-"
            // An existing "vc-"/"up-" tag is kept. Otherwise one is chosen from name == password,
            // e.g. "batch1" becomes "vc-batch1".
            if (it.startsWith("vc-") || it.startsWith("up-")) it else cm + it
        }
        // Unlike add, set always sends both limits, so "0" is written explicitly.
        val attrs = listOf(
            ".id" to id, "server" to server, "name" to name, "password" to password, "profile" to profile,
            "disabled" to if (disabled) "yes" else "no",
            "limit-uptime" to timeLimit.ifBlank { "0" },
            "limit-bytes-total" to dataLimit.ifBlank { "0" },
            "comment" to c,
        )
        val r = api.comm("/ip/hotspot/user/set", attrs)
        return if (r.ok) true to "User $name disimpan" else false to ("Gagal menyimpan: " + (r.traps.firstOrNull() ?: "router menolak"))
    }

    suspend fun userProfiles(session: RouterSession): List<UserProfile> {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/user/profile/print").rows.map { UserProfile.from(it) }
    }

}

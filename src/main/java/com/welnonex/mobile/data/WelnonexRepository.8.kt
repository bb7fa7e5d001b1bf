package com.welnonex.mobile.data

import java.util.Locale

object WelnonexRepository {

    /** RouterOS API client shared by all repository calls. */
    private val client = ApiClient()

    // --- Cookies ------------------------------------------------------------

    /** /ip/hotspot/cookie/print */
    suspend fun cookies(session: RouterSession): List<CookieEntry> {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/cookie/print").rows.map(CookieEntry::from)
    }

    /** /ip/hotspot/cookie/remove */
    suspend fun removeCookie(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/cookie/remove", listOf(".id" to id)).ok
    }

    // --- PPP Secrets --------------------------------------------------------

    /** /ppp/secret/print */
    suspend fun pppSecrets(session: RouterSession): List<PppSecret> {
        val api = client.ensure(session)
        return api.comm("/ppp/secret/print").rows.map(PppSecret::from)
    }

    /**
     * /ppp/secret/add. Returns (ok, message).
     * If [dueDay] is given, a "[Due:DD]" tag is written into the comment.
     */
    suspend fun addPppSecret(
        session: RouterSession,
        name: String,
        password: String,
        profile: String,
        service: String,
        comment: String,
        localAddress: String = "",
        remoteAddress: String = "",
        dueDay: Int? = null,
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        val finalComment = if (dueDay != null) {
            // Any existing Due tag and the spaces after it are removed first, so editing the day
            // never leaves two tags in the comment.
            val clean = comment.replace(Regex("""\[Due:.*?\]\s*"""), "").trim()
            val space = if (clean.isNotBlank()) " " else ""
            // The day is clamped to 1..28 and zero-padded with US digits, so 5 gives "[Due:05]"
            // and 31 gives "[Due:28]".
            clean + space + "[Due:" + String.format(Locale.US, "%02d", dueDay.coerceIn(1, 28)) + "]"
        } else comment
        val params = mutableListOf(
            "name" to name,
            "password" to password,
            "profile" to profile,
            "service" to service.ifBlank { "any" },
            "comment" to finalComment.trim(),
        )
        // Blank addresses are left out of the request rather than sent as empty values.
        if (localAddress.isNotBlank()) params += "local-address" to localAddress
        if (remoteAddress.isNotBlank()) params += "remote-address" to remoteAddress

        val r = api.comm("/ppp/secret/add", params)
        return if (r.ok) {
            true to "PPP Secret $name ditambahkan"
        } else {
            // Only the first trap message is reported; the fallback covers a failed reply that
            // carries no trap.
            val trap = r.traps.firstOrNull() ?: "router menolak (cek profile PPP & service)"
            false to "Gagal menambahkan $name: $trap"
        }
    }

    /** /ppp/secret/set (enable/disable). */
    suspend fun setSecretDisabled(
        session: RouterSession,
        id: String,
        disabled: Boolean,
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        // The disabled flag is sent as the words "yes" or "no", not as a boolean.
        val r = api.comm("/ppp/secret/set", listOf(".id" to id, "disabled" to if (disabled) "yes" else "no"))
        return if (r.ok) {
            true to (if (disabled) "Secret dinonaktifkan" else "Secret diaktifkan")
        } else false to ("Gagal: " + (r.traps.firstOrNull() ?: "router menolak"))
    }

    /** /ppp/secret/remove */
    suspend fun removeSecret(session: RouterSession, id: String): Pair<Boolean, String> {
        val api = client.ensure(session)
        val r = api.comm("/ppp/secret/remove", listOf(".id" to id))
        return if (r.ok) {
            true to "Secret dihapus"
        } else false to ("Gagal menghapus: " + (r.traps.firstOrNull() ?: "router menolak"))
    }

    // --- Scheduler ----------------------------------------------------------

    /** /system/scheduler/print */
    suspend fun schedulers(session: RouterSession): List<SchedulerEntry> {
        val api = client.ensure(session)
        return api.comm("/system/scheduler/print").rows.map(SchedulerEntry::from)
    }

}

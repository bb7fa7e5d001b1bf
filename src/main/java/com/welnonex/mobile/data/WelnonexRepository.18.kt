package com.welnonex.mobile.data

import java.util.Locale

object WelnonexRepository {

    private val client = ApiClient()

    // ---- PPP user (suspend) ----

    // Edit PPP secret membawa komentar lama + coordinate + due day.
    suspend fun editPppSecret(
        session: RouterSession, id: String,
        name: String, password: String, service: String, profile: String,
        localAddress: String, remoteAddress: String, coordinates: String, dueDay: Int?, comment: String
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        val existing = api.comm("/ppp/secret/print", listOf("?.id" to id)).rows.firstOrNull()
            ?: return false to "Secret tidak ditemukan"

        // Comment-merge: pertahankan tag State (Paid + OldProfile/Local/Remote) dari komentar lama.
        val old = existing["comment"] ?: ""
        // Each tag is copied only once from the old comment, up to its first "]", in this fixed
        // order. This keeps the state tags that the form strips out.
        val preserved = listOf("Paid", "OldProfile", "OldLocal", "OldRemote")
            .mapNotNull { Regex("\\[$it:.*?\\]").find(old)?.value }.joinToString(" ")
        // Clamps the day to 1..28 and zero-pads it, so 5 becomes "[Due:05] " and 31 becomes
        // "[Due:28] ".
        val tagDue = dueDay?.let { "[Due:" + String.format(Locale.US, "%02d", it.coerceIn(1, 28)) + "] " } ?: ""
        val coordTag = if (coordinates.isNotBlank()) " <$coordinates>" else ""
        // Komentar dari form dibersihkan dari tag Due/Paid/Old* dan ISOLIR.
        val userPart = comment
            .replace(Regex("\\[Due:.*?\\]\\s*"), "")
            .replace(Regex("\\[Paid:.*?\\]\\s*"), "")
            .replace(Regex("\\[OldProfile:.*?\\]\\s*"), "")
            .replace(Regex("\\[OldLocal:.*?\\]\\s*"), "")
            .replace(Regex("\\[OldRemote:.*?\\]\\s*"), "")
            .replace(Regex("ISOLIR\\s*"), "")
            .trim()
        // Builds something like "[Due:05] [Paid:x] note <lat,lng>". Trim removes the edge spaces
        // left when the due tag or the user text is empty.
        val newComment = (tagDue + preserved + (if (preserved.isEmpty()) "" else " ") + userPart + coordTag).trim()

        val p = mutableListOf(".id" to id, "name" to name, "password" to password,
            "service" to service, "profile" to profile, "comment" to newComment)
        if (localAddress.isNotBlank()) p.add("local-address" to localAddress)
        if (remoteAddress.isNotBlank()) p.add("remote-address" to remoteAddress)
        val r = api.comm("/ppp/secret/set", p)
        if (!r.ok) return false to "Gagal menyimpan: ${r.traps.firstOrNull() ?: "router menolak"}"

        // Alamat yang kosong dihapus dengan unset; kegagalan diabaikan.
        runCatching {
            if (localAddress.isNotBlank()) api.comm("/ppp/secret/set", listOf(".id" to id, "local-address" to localAddress))
            else api.comm("/ppp/secret/unset", listOf("numbers" to id, "value-name" to "local-address"))
        }
        runCatching {
            if (remoteAddress.isNotBlank()) api.comm("/ppp/secret/set", listOf(".id" to id, "remote-address" to remoteAddress))
            else api.comm("/ppp/secret/unset", listOf("numbers" to id, "value-name" to "remote-address"))
        }
        // Rename: putus sesi aktif dengan nama lama.
        val sname = existing["name"] ?: ""
        // Kicks the session under the old name, and only when the name has changed.
        if (sname.isNotBlank() && sname != name) kickActivePpp(api, sname)
        return true to "Secret $name disimpan"
    }
}

package com.welnonex.mobile.data

import com.welnonex.mobile.util.TagSecret
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object WelnonexRepository {
    private val client = ApiClient()

    // Marks a PPP secret as paid for the current month and restores it from isolation if needed.
    suspend fun markPppPaidDetail(session: RouterSession, secret: PppSecret): PppPayResult {
        val api = client.ensure(session)
        val now = Date()
        // Locale.US keeps ASCII digits, so [Paid:yyyy-MM] always has the same format.
        val monthId = SimpleDateFormat("yyyy-MM", Locale.US).format(now)

        // Find price from profile name (using old profile if isolir, otherwise current)
        val oldProfileMatch = Regex("""\[OldProfile:(.*?)\]""").find(secret.comment)
        // While isolated, the current profile is the isolation one, so the price comes from the
        // real profile saved in the [OldProfile:...] marker.
        val profileName = oldProfileMatch?.groupValues?.get(1) ?: secret.profile

        val tag = TagSecret.price(secret.comment)
        val priceStr = when {
            // A positive price tag in the comment wins over the profile price, and a blank profile
            // gives 0 without querying the router.
            tag > 0 -> tag
            profileName.isBlank() -> 0
            else -> {
                val profiles = api.comm("/ppp/profile/print").rows
                val found = profiles.firstOrNull { it["name"] == profileName }
                val comment = found?.get("comment").orEmpty()
                profilePrice(comment)
            }
        }

        // Record the sale as a script entry. Only record when a price is known.
        if (priceStr > 0) {
            val logRow = listOf(
                "PPP",
                SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now),
                SimpleDateFormat("HH:mm:ss", Locale.US).format(now),
                secret.name,
                priceStr.toString(),
                "admin",
                "session",
                profileName,
                "welnonex"
            ).joinToString("_|_")
            val scriptComment = listOf(
                "name" to logRow.take(120),
                "source" to SimpleDateFormat("MMM/d/yyyy", Locale.US).format(now),
                "owner" to currentOwnerId(),
                "comment" to "welnonex-ppp"
            )
            api.comm("/system/script/add", scriptComment)
        }

        // Clean up existing markers and add a new [Paid:...]
        val cleanComment = secret.comment
            .replace(Regex("""ISOLIR\s*"""), "")
            .replace(Regex("""\[Paid:.*?\]\s*"""), "")
            .replace(Regex("""\[OldProfile:.*?\]\s*"""), "")
            .replace(Regex("""\[OldLocal:.*?\]\s*"""), "")
            .replace(Regex("""\[OldRemote:.*?\]\s*"""), "")
            .trim()
        val newComment = "[Paid:$monthId] $cleanComment".trim()

        // If no OldProfile marker, just update the comment
        if (oldProfileMatch == null) {
            api.comm("/ppp/secret/set", listOf(".id" to secret.id, "comment" to newComment))
            return PppPayResult(true, "Pembayaran dicatat untuk ${secret.name} ($monthId)", priceStr, profileName)
        }

        val realProfile = oldProfileMatch.groupValues[1]
        val localAddr = Regex("""\[OldLocal:(.*?)\]""").find(secret.comment)?.groupValues?.get(1) ?: ""
        val remoteAddr = Regex("""\[OldRemote:(.*?)\]""").find(secret.comment)?.groupValues?.get(1) ?: ""

        // Restore real profile
        api.comm("/ppp/secret/set", listOf(
            ".id" to secret.id,
            "profile" to realProfile,
            "comment" to newComment
        ))

        if (localAddr.isBlank() || localAddr == "0.0.0.0") {
            api.comm("/ppp/secret/unset", listOf("numbers" to secret.id, "value-name" to "local-address"))
        } else {
            api.comm("/ppp/secret/set", listOf(".id" to secret.id, "local-address" to localAddr))
        }

        if (remoteAddr.isBlank() || remoteAddr == "0.0.0.0") {
            api.comm("/ppp/secret/unset", listOf("numbers" to secret.id, "value-name" to "remote-address"))
        } else {
            api.comm("/ppp/secret/set", listOf(".id" to secret.id, "remote-address" to remoteAddr))
        }

        // Remove active session so it disconnects
        val active = api.comm("/ppp/active/print").rows
        // Dropping the active session makes the client reconnect under the restored profile and
        // addresses; only the first row with this name is removed.
        val activeRow = active.firstOrNull { it["name"] == secret.name }
        if (activeRow != null) {
            api.comm("/ppp/active/remove", listOf(".id" to activeRow[".id"].orEmpty()))
        }

        return PppPayResult(true, "Pembayaran dicatat — ${secret.name} dibuka kembali dari isolir", priceStr, profileName)
    }
}

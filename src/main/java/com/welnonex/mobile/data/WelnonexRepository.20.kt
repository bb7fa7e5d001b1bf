package com.welnonex.mobile.data

import com.welnonex.mobile.util.TagSecret
import kotlinx.coroutines.delay

class WelnonexRepository {
    companion object {
        private val client = ApiClient()
        private val BILLING_SCRIPT_NAME = "welnonex-billing"
    }

    suspend fun billingAutomationStatus(session: RouterSession): BillingAutomationStatus {
        val api = client.ensure(session)
        val scripts = api.comm("/system/script/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        val scheds = api.comm("/system/scheduler/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        // With no script, the default status is returned even if a scheduler entry exists.
        if (scripts.isEmpty()) return BillingAutomationStatus()
        val source = scripts[0]["source"] ?: ""
        // Grace falls back to 3 when the source has no parsable ":local grace N" line.
        val grace = Regex(":local grace (\\d+)").find(source)?.groupValues?.get(1)?.toIntOrNull() ?: 3
        val sched = scheds.firstOrNull()
        return BillingAutomationStatus(
            installed = true,
            graceDays = grace,
            runCount = scripts[0]["run-count"] ?: "0",
            lastRun = scripts[0]["last-started"] ?: "",
            scheduleExists = sched != null,
            scheduleId = sched?.get(".id") ?: "",
            scheduleDisabled = sched?.get("disabled") == "true" || sched?.get("disabled") == "yes",
            interval = sched?.get("interval") ?: "",
            nextRun = sched?.get("next-run") ?: "",
        )
    }

    /** Runs the script now, then reads recent log lines for the isolation result. */
    suspend fun runBillingAutomation(session: RouterSession): String {
        val api = client.ensure(session)
        api.comm("/system/script/run", listOf("number" to BILLING_SCRIPT_NAME))
        // This gives the script time to write its log lines before the log is read.
        delay(1200)
        val logs = api.comm("/log/print").rows
        val relevant = ArrayList<String>()
        // walk the log from the end, collecting up to 10 matching lines
        for (i in logs.indices.reversed()) {
            val msg = logs[i]["message"] ?: ""
            // Login-failure lines are skipped before matching, so they never count as results.
            if (msg.contains("login failure", ignoreCase = true)) continue
            if (msg.lowercase().contains("isolir") || msg.lowercase().contains("error")) {
                val t = logs[i]["time"] ?: ""
                relevant.add("[$t] $msg")
            }
            if (relevant.size >= 10) break
        }
        return if (relevant.isEmpty()) "Tes selesai — tidak ada pelanggan jatuh tempo hari ini." else "Hasil tes dari log router:\n" + relevant.joinToString("\n")
    }

    /** Removes the script and scheduler from the router. */
    suspend fun uninstallBillingAutomation(session: RouterSession): Pair<Boolean, String> {
        val api = client.ensure(session)
        val scripts = api.comm("/system/script/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        val scheds = api.comm("/system/scheduler/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        // Every entry with the name is removed, so duplicates go too.
        scripts.forEach { val id = it[".id"] ?: ""; api.comm("/system/script/remove", listOf(".id" to id)) }
        scheds.forEach { val id = it[".id"] ?: ""; api.comm("/system/scheduler/remove", listOf(".id" to id)) }
        return true to "Billing automation dihapus dari MikroTik"
    }

    /** Sets the billing due-day on a PPP secret (comment tag [Due:DD]). */
    suspend fun setSecretBillingDay(session: RouterSession, secretId: String, currentComment: String, day: Int): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Strip the existing due tag (if any) then append the new one, keeping the rest of the comment.
        val stripped = currentComment.replace(Regex("\\[Due:.*?\\]\\s*"), "").trim()
        // The day is clamped to 1..28, so day 31 is stored as [Due:28]; e.g. "Paket A [Due:05]"
        // with day 12 becomes "Paket A [Due:12]".
        val newComment = (if (stripped.isNotBlank()) "$stripped " else "") + "[Due:${day.coerceIn(1, 28)}]"
        val r = api.comm("/ppp/secret/set", listOf(".id" to secretId, "comment" to newComment.trim()))
        return r.ok to (if (r.ok) "Hari penagihan disimpan: tanggal $day" else "Gagal menyimpan hari penagihan")
    }

    private fun profilePrice(comment: String): Int = TagSecret.price(comment)
}

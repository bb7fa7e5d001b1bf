package com.welnonex.mobile.data

import com.welnonex.mobile.util.Formatters
import com.welnonex.mobile.util.RosDate
import java.util.Calendar

object WelnonexRepository {
    private val client = ApiClient()

    /** Export all hotspot users as a CSV string. */
    suspend fun exportUsersCsv(s: RouterSession): String {
        val api = client.ensure(s)
        val rows = api.comm("/ip/hotspot/user/print").rows
        val sb = StringBuilder()
        // Column order here must match the cell order appended per row.
        sb.append("no,username,password,profile,server,uptime,bytes-in,bytes-out,comment\n")
        rows.forEachIndexed { i, r ->
            sb.append("${i + 1},${csvCell(r, "name")},${csvCell(r, "password")},${csvCell(r, "profile")}," +
                "${csvCell(r, "server")},${csvCell(r, "uptime")},${csvCell(r, "bytes-in")}," +
                "${csvCell(r, "bytes-out")},${csvCell(r, "comment")}\n")
        }
        return sb.toString()
    }

    // Commas and line breaks inside a value would break the CSV layout.
    private fun csvCell(r: Map<String, String>, k: String) =
        (r[k] ?: "").replace(",", ";").replace("\n", " ")

    /**
     * QuickPrint scripts: on-router os scripts whose comment is QuickPrintWelnonex.
     */
    suspend fun quickPrintScripts(s: RouterSession): List<QuickPrintScript> {
        val api = client.ensure(s)
        val rows = api.comm("/system/script/print", listOf("?comment" to "QuickPrintWelnonex")).rows
        return rows.map { QuickPrintScript.from(it) }
    }

    /**
     * Generate + add one hotspot user for a QuickPrint template.
     * Returns [user,password] pairs.
     */
    suspend fun generateQuickUser(s: RouterSession, qp: QuickPrintScript): List<Pair<String, String>> {
        val api = client.ensure(s)
        // Non-numeric length gives 4; numeric values are clamped, so 20 becomes 12.
        val len = qp.userLength.toIntOrNull()?.coerceIn(3, 12) ?: 4
        val u = qp.prefix + Formatters.randByType(qp.char, len)
        // In "vc" mode the password is the username itself.
        val p = if (qp.userMode == "vc") u else Formatters.randN(len)
        val r = api.comm("/ip/hotspot/user/add", listOf(
            "server" to qp.server,
            "name" to u,
            "password" to p,
            "profile" to qp.profile,
            "limit-uptime" to qp.timeLimit.ifBlank { "0" },
            "limit-bytes-total" to qp.dataLimit.ifBlank { "0" },
            "comment" to qp.comment))
        // A rejected add yields an empty list, so callers see no credentials.
        return if (r.ok) listOf(u to p) else emptyList()
    }

    // --- selling/report (welnonex sales scripts) ---

    private fun currentOwnerId(): String {
        val months = arrayOf("jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec")
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so it indexes the array directly; the month and year come
        // from the device's default time zone.
        return months[c.get(Calendar.MONTH)] + c.get(Calendar.YEAR)
    }

    private fun ownerIdOf(monthYear: String): String {
        val parts = monthYear.split("-")
        // Input without exactly one dash falls back to the current month's owner.
        if (parts.size != 2) return currentOwnerId()
        val months = arrayOf("jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec")
        val m = parts[1].toIntOrNull() ?: return currentOwnerId()
        // The month must be 1 to 12; the input is "year-month", so a month part of 3 with year
        // part Y gives "mar" + Y, the same owner form as currentOwnerId.
        return months[m - 1] + parts[0]
    }

    /** Live sales = scripts owned by the current month. */
    suspend fun liveReport(s: RouterSession): List<RouterSaleRecord> {
        val api = client.ensure(s)
        return api.comm("/system/script/print", listOf("?owner" to currentOwnerId()))
            .rows.map { RouterSaleRecord.from(it) }
    }

    /** Selling report for the given month. */
    suspend fun sellingReport(s: RouterSession, monthYear: String): List<RouterSaleRecord> {
        val api = client.ensure(s)
        return api.comm("/system/script/print", listOf("?owner" to ownerIdOf(monthYear)))
            .rows.map { RouterSaleRecord.from(it) }
    }

    /** Resume report aggregated per day. */
    suspend fun resumeReport(s: RouterSession, monthYear: String): List<Triple<String, Int, Int>> {
        val misc = sellingReport(s, monthYear)
        // Dates that RosDate cannot parse are grouped under their raw text.
        val agg = misc.groupBy { RosDate.dayOf(it.date) ?: it.date }
        // Each triple is day, sale count and price total; days sort as strings.
        return agg.map { (day, lst) -> Triple(day, lst.size, lst.sumOf { it.priceInt }) }
            .sortedBy { it.first }
    }

    /** All welnonex sales scripts. */
    suspend fun salesScripts(s: RouterSession): List<RouterSaleRecord> {
        val api = client.ensure(s)
        return api.comm("/system/script/print", listOf("?comment" to "welnonex")).rows
            .map { RouterSaleRecord.from(it) }
    }
}

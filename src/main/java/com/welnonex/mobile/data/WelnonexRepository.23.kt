package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosCommand
import com.welnonex.mobile.api.RosResponse
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.util.RemoteIp
import com.welnonex.mobile.util.RemoteIpHint
import com.welnonex.mobile.util.RosDate

// Holds the PPP sales, income, PPP count, PPP profile and remote address lookups.
// It relies on these members declared elsewhere in the object:
//   private fun currentOwnerId(): String
//   private fun ownerIdOf(monthYear: String): String
object WelnonexRepository {

    private val client = ApiClient()

    // ------------------------------------------------------------------
    // Laporan PPP — dari /system/script dengan comment="welnonex-ppp".
    // ------------------------------------------------------------------
    suspend fun pppSellingReport(session: RouterSession, monthYear: String): List<PppSaleRecord> {
        val api = client.ensure(session)
        val rows = api.comm(
            "/system/script/print",
            listOf(
                "?comment" to "welnonex-ppp",
                "?owner" to ownerIdOf(monthYear)
            )
        ).rows
        return rows.map { PppSaleRecord.from(it) }
    }

    suspend fun pppSellingReportByDay(
        session: RouterSession,
        monthYear: String,
        day: Int
    ): List<PppSaleRecord> {
        val all = pppSellingReport(session, monthYear)
        // Leading zeros are trimmed so "05" matches day 5. A record whose date yields no day never
        // matches.
        return all.filter { RosDate.dayOf(it.date)?.trimStart('0')?.toIntOrNull() == day }
    }

    suspend fun removePppSales(session: RouterSession, monthYear: String): Pair<Boolean, String> {
        val api = client.ensure(session)
        val rows = api.comm(
            "/system/script/print",
            listOf("?comment" to "welnonex-ppp", "?owner" to ownerIdOf(monthYear), ".proplist" to ".id")
        ).rows
        for (row in rows) {
            api.comm("/system/script/remove", listOf(".id" to (row[".id"] ?: "")))
        }
        // The reported count is the number of rows listed before removal.
        return true to "${rows.size} record laporan PPP dihapus"
    }

    // ------------------------------------------------------------------
    // Income ringkasan (Hotspot + PPP)
    // ------------------------------------------------------------------
    suspend fun incomeSummary(session: RouterSession): IncomeSummary {
        val api = client.ensure(session)
        val results = api.commBatch(
            listOf(
                RosCommand("/system/script/print", listOf(
                    "?comment" to "welnonex", "?owner" to currentOwnerId(), ".proplist" to "name,source")),
                RosCommand("/system/script/print", listOf(
                    "?comment" to "welnonex-ppp", "?owner" to currentOwnerId(), ".proplist" to "name,source"))
            )
        )
        // Index 0 is the hotspot query and index 1 is the PPP query, matching the batch order
        // above. Reordering the commands swaps the totals.
        return incomeFromRows(results[0].rows, results[1].rows)
    }

    /** Jumlahkan harga pada bagian ke-[priceIdx] dari name tiap script; [dayOnly] hanya menghitung hari ini. */
    private fun sumIncome(rows: List<Map<String, String>>, sep: String, priceIdx: Int, dayOnly: Boolean): Int {
        var sum = 0
        for (row in rows) {
            // The day check reads the "source" field, not the name.
            if (dayOnly && !RosDate.isToday(row["source"] ?: "")) continue
            val parts = (row["name"] ?: "").split(sep)
            // A missing or non-numeric price adds 0, so one malformed script never fails the whole
            // sum.
            sum += parts.getOrNull(priceIdx)?.toIntOrNull() ?: 0
        }
        return sum
    }

    private fun incomeFromRows(hsRows: List<Map<String, String>>, pppRows: List<Map<String, String>>): IncomeSummary {
        // Hotspot names split on "-|-" with the price at index 3, while PPP names split on "_|_"
        // with the price at index 4. For example, "a-|-b-|-c-|-5000" gives 5000.
        return IncomeSummary(
            sumIncome(hsRows, "-|-", 3, true),
            sumIncome(hsRows, "-|-", 3, false),
            sumIncome(pppRows, "_|_", 4, true),
            sumIncome(pppRows, "_|_", 4, false)
        )
    }

    suspend fun pppCounts(session: RouterSession): PppCounts {
        val api = client.ensure(session)
        val out = api.commBatch(
            listOf(
                RosCommand("/ppp/secret/print", listOf("count-only" to "")),
                RosCommand("/ppp/active/print", listOf("count-only" to "")),
                RosCommand("/ppp/profile/print", listOf("count-only" to ""))
            )
        )
        // The counts come back in ret, in the order secret, active, profile. A missing or
        // non-numeric count becomes 0.
        return PppCounts(
            out[0].ret?.toIntOrNull() ?: 0,
            out[1].ret?.toIntOrNull() ?: 0,
            out[2].ret?.toIntOrNull() ?: 0
        )
    }

    suspend fun pppProfileNames(session: RouterSession): List<String> {
        val api = client.ensure(session)
        // Profiles without a name are dropped.
        return api.comm("/ppp/profile/print").rows.mapNotNull { it["name"] }
    }

    // ------------------------------------------------------------------
    // Saran remote-address PPP berikutnya
    // ------------------------------------------------------------------
    suspend fun nextRemoteAddressHint(session: RouterSession): RemoteIpHint {
        val api = client.ensure(session)
        val rows = api.comm("/ppp/secret/print", listOf(".proplist" to "remote-address")).rows
        val existing = rows.mapNotNull { it["remote-address"] }
        return RemoteIp.suggest(existing)
    }

}

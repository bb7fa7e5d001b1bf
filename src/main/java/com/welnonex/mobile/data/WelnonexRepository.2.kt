package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosCommand
import com.welnonex.mobile.util.Formatters

object WelnonexRepository {

    private val client = ApiClient()

    /** Dashboard snapshot fetched with a single commBatch call. */
    suspend fun dashboard(session: RouterSession): DashboardInfo {
        val api = client.ensure(session)
        // Results come back in the order the commands are listed here.
        val r = api.commBatch(
            listOf(
                RosCommand("/system/clock/print", listOf(".proplist" to "date,time")),
                RosCommand("/system/resource/print",
                    listOf(".proplist" to "uptime,board-name,version,cpu-load,free-memory,free-hdd-space")),
                RosCommand("/system/routerboard/print", listOf(".proplist" to "model")),
                RosCommand("/system/identity/print", listOf(".proplist" to "name")),
                RosCommand("/ip/hotspot/active/print", listOf("count-only" to "")),
                RosCommand("/ip/hotspot/user/print", listOf("count-only" to ""))
            )
        )
        // Indexes follow the order of the command list above, so adding or reordering commands
        // means updating these indexes. A missing row becomes an empty map and its fields show as
        // empty strings.
        val clock = r[0].first ?: emptyMap()
        val res = r[1].first ?: emptyMap()
        val rb = r[2].first ?: emptyMap()
        val name = r[3].first?.get("name") ?: ""
        return DashboardInfo(
            name = name,
            date = clock["date"] ?: "",
            time = clock["time"] ?: "",
            uptime = res["uptime"] ?: "",
            board = res["board-name"] ?: "",
            model = rb["model"] ?: "",
            version = res["version"] ?: "",
            cpuLoad = res["cpu-load"] ?: "",
            freeMemory = Formatters.formatBytes((res["free-memory"] ?: "0").toLong()),
            freeStorage = Formatters.formatBytes((res["free-hdd-space"] ?: "0").toLong()),
            activeHotspot = r[4].ret ?: "0",
            totalUsers = r[5].ret ?: "0"
        )
    }

    /** Hotspot log newest-first. */
    suspend fun hotspotLog(session: RouterSession, limit: Int = 60): List<LogEntry> {
        val api = client.ensure(session)
        val rows = api.comm(
            "/log/print",
            listOf("?topics" to "hotspot,info,debug",
                ".proplist" to ".id,time,topics,message")
        ).rows
        // Reversing before take keeps the last limit rows: with 100 rows and limit 60, rows 99
        // down to 40 are returned.
        return rows.reversed().take(limit).map { LogEntry.from(it) }
    }

    suspend fun interfaceNames(session: RouterSession): List<String> {
        val api = client.ensure(session)
        return api.comm("/interface/print", listOf(".proplist" to "name"))
            .rows.mapNotNull { it["name"] }
    }

    /** monitor-traffic once → Pair(txBps, rxBps). */
    suspend fun monitorTraffic(session: RouterSession, iface: String): Pair<Long, Long> {
        val api = client.ensure(session)
        val r = api.comm("/interface/monitor-traffic",
            listOf("interface" to iface, "once" to "")).first ?: return 0L to 0L
        return (r["tx-bits-per-second"]?.toLongOrNull() ?: 0L) to
            (r["rx-bits-per-second"]?.toLongOrNull() ?: 0L)
    }

    suspend fun hotspotServers(session: RouterSession): List<String> {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/print").rows.mapNotNull { it["name"] }
    }

    suspend fun users(session: RouterSession, profile: String? = null, comment: String? = null): List<HotspotUser> {
        val api = client.ensure(session)
        val q = ArrayList<Pair<String, String>>()
        // Null or blank filters add no query word, so with neither set every user is returned.
        if (!profile.isNullOrBlank()) q += "?profile" to profile
        if (!comment.isNullOrBlank()) q += "?comment" to comment
        return api.comm("/ip/hotspot/user/print", q).rows.map { HotspotUser.from(it) }
    }

}

package com.welnonex.mobile.util

/** Saran remote address PPP: IP berikutnya, jumlah IP terpakai di pool, pool (/24) dan IP terakhir. */
data class RemoteIpHint(val suggestion: String, val usedCount: Int, val pool: String, val lastUsed: String)

object RemoteIp {
    /**
     * Picks the /24 holding most of [used] (entries may carry a "/mask"), then the first free host
     * after its highest address, wrapping to the lowest free one. Null when no IPv4 address is in use
     * or the pool is full.
     */
    fun suggest(used: List<String>): RemoteIpHint? {
        val ips = used.mapNotNull { a ->
            a.substringBefore('/').trim().split(".").map { it.toIntOrNull() ?: -1 }
                .takeIf { o -> o.size == 4 && o.all { it in 0..255 } }
        }
        val group = ips.groupBy { it.take(3).joinToString(".") }.maxByOrNull { it.value.size } ?: return null
        val hosts = group.value.map { it[3] }.toSet()
        val last = hosts.max()
        val next = ((last + 1..254) + (1 until last)).firstOrNull { it !in hosts } ?: return null
        return RemoteIpHint("${group.key}.$next", hosts.size, "${group.key}.0/24", "${group.key}.$last")
    }
}

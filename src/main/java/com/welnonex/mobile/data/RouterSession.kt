/*
 * Holds the connection settings and display options for one saved router. A "host:port" value in
 * host overrides the port field for both the effective host and the effective port. portCandidates
 * then lists the ports to try, in order. The version string is reparsed on every access.
 */
package com.welnonex.mobile.data

import com.welnonex.mobile.util.RosVersion
import java.util.UUID

data class RouterSession(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val host: String,
    val port: Int = 8728,
    val user: String,
    val password: String,
    val currency: String = "Rp",
    val identity: String = "",
    val version: String = "",
    val hotspotName: String = "",
    val dnsName: String = "",
    val autoLoad: Int = 10,
    val idleTimeout: String = "10",
    val trafficInterface: Int = 1,
    val liveReport: String = "disable",
) {
    /** Host without a trailing ':port' suffix, if the host field carries one. */
    val effectiveHost: String
        get() {
            val c = host.count { it == ':' }
            if (c == 1) {
                val after = host.substringAfterLast(':')
                if (after.toIntOrNull() != null) return host.substringBeforeLast(':')
            }
            return host
        }

    val effectivePort: Int
        get() {
            val c = host.count { it == ':' }
            if (c == 1) {
                val after = host.substringAfterLast(':')
                after.toIntOrNull()?.let { return it }
            }
            return port
        }

    val ros: RosVersion get() = RosVersion.parse(version)
    val isRos7 get() = ros.isV7
    val isRos6 get() = ros.isV6

    /** A port of 0 or less means auto-detect. */
    val isAutoPort: Boolean get() = port <= 0

    /** Ports to try when connecting, starting with the effective port. */
    val portCandidates: List<Int>
        get() {
            val out = mutableListOf<Int>()
            val p = effectivePort
            // With an effective port of 0 or less, the list starts at 8728.
            if (p > 0) out.add(p)
            out.add(8728)
            if (!out.contains(8729)) out.add(8729)
            if (!out.contains(8291)) out.add(8291)
            if (!out.contains(8080)) out.add(8080)
            // With 8728 as the effective port, 8728 appears twice until distinct removes the copy,
            // giving [8728, 8729, 8291, 8080]. A port of 8291 gives [8291, 8728, 8729, 8080].
            return out.distinct()
        }
}

/*
 * Lists the router's PPPoE servers read-only through RouterListScreen, showing interface and
 * MTU/MRU with "-" for blanks.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.Composable

import com.welnonex.mobile.data.WelnonexRepository

/** PPPoE server di router: interface, MTU/MRU, dan status jalan/nonaktif. */
@Composable
fun PppServersScreen() {
    val session = AppState.selected ?: return
    // The badge prefers DISABLED over RUNNING. An enabled server that is not running gets no
    // badge.
    RouterListScreen(
        loader = { WelnonexRepository.pppServers(session) },
        itemKey = { it.id },
        itemTitle = { it.name },
        itemFields = {
            listOf(
                "Interface" to it.iface.ifBlank { "-" },
                "Max MTU" to it.maxMtu.ifBlank { "-" },
                "Max MRU" to it.maxMru.ifBlank { "-" },
            )
        },
        trailingBadge = { if (it.disabled) "DISABLED" else if (it.running) "RUNNING" else "" },
        emptyText = "Belum ada PPPoE server",
    )
}

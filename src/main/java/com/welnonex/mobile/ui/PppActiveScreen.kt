/*
 * Shows the selected router's active PPP sessions through RouterListScreen with search and a 10
 * 000 ms auto-refresh interval, offering a Putuskan action per session built by
 * pppActiveRemoveAction.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.Composable

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.util.Formatters

/** Sesi PPP yang sedang terhubung; aksi: putuskan. */
@Composable
fun PppActiveScreen() {
    // Without a selected router the screen draws nothing.
    val session = AppState.selected ?: return
    // Blank address, caller ID and service values show as "-".
    RouterListScreen(
        loader = { WelnonexRepository.pppActive(session) },
        autoRefreshMs = 10_000,
        searchable = true,
        itemKey = { it.id },
        itemTitle = { it.name },
        itemFields = {
            listOf(
                "Address" to it.address.ifBlank { "-" },
                "Uptime" to Formatters.formatUptime(it.uptime),
                "Caller ID" to it.callerId.ifBlank { "-" },
                "Service" to it.service.ifBlank { "-" },
            )
        },
        itemActions = { active -> listOf("Putuskan" to pppActiveRemoveAction(session, active)) },
        emptyText = "Tidak ada sesi PPP aktif",
    )
}

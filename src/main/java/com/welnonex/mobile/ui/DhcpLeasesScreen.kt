package com.welnonex.mobile.ui

import androidx.compose.runtime.Composable
import com.welnonex.mobile.data.WelnonexRepository

// ---- DHCP Leases ----
@Composable
fun DhcpLeasesScreen() {
    val session = AppState.selected ?: return
    RouterListScreen(
        loader = { WelnonexRepository.dhcpLeases(session) },
        searchable = true,
        emptyText = "Tidak ada DHCP lease",
        itemKey = { it.id },
        itemTitle = { it.address },
        itemFields = {
            listOf(
                "MAC" to it.macAddress.ifBlank { "-" },
                "Host" to it.hostName.ifBlank { "-" },
                "Server" to it.server.ifBlank { "-" },
                "Status" to it.status.ifBlank { "-" },
                "Kedaluwarsa" to it.expiresAfter.ifBlank { "-" },
                "Comment" to it.comment.ifBlank { "-" },
            )
        },
        trailingBadge = { if (it.disabled) "DISABLED" else "" },
    )
}

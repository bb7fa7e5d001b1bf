package com.welnonex.mobile.ui

import androidx.compose.runtime.Composable
import com.welnonex.mobile.data.WelnonexRepository

// ---- Interface ----
@Composable
fun InterfacesScreen() {
    val session = AppState.selected ?: return
    RouterListScreen(
        loader = { WelnonexRepository.routerInterfaces(session) },
        itemKey = { it.id },
        itemTitle = { it.name },
        itemFields = {
            listOf(
                "Type" to it.type.ifBlank { "-" },
                "MAC" to it.macAddress.ifBlank { "-" },
                "Status" to if (it.disabled) "disabled" else if (it.running) "running" else "down",
                "Comment" to it.comment.ifBlank { "-" },
            )
        },
        itemActions = { listOf((if (it.disabled) "Enable" else "Disable") to interfaceDisableAction(session, it)) },
        trailingBadge = { if (it.disabled) "DISABLED" else if (it.running) "RUNNING" else "" },
    )
}

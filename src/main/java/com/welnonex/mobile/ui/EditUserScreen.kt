package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.UserProfile
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.EmptyView
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.ScrollableForm
import com.welnonex.mobile.ui.common.SectionHeader

import kotlinx.coroutines.launch

/** Edit user hotspot yang dipilih di Hotspot Users (AppState.editingHotspotUser). */
@Composable
fun EditUserScreen() {
    val session = AppState.selected ?: return
    val u = AppState.editingHotspotUser
    if (u == null) {
        EmptyView("User belum dipilih")
        return
    }
    val scope = rememberCoroutineScope()
    val user = remember(u.id) { mutableStateOf(u) }
    val servers = remember { mutableStateOf(listOf("all")) }
    val profiles = remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    val server = remember(u.id) { mutableStateOf(u.server.ifBlank { "all" }) }
    val userName = remember(u.id) { mutableStateOf(u.name) }
    val password = remember(u.id) { mutableStateOf(u.password) }
    val profile = remember(u.id) { mutableStateOf(u.profile) }
    val disabled = remember(u.id) { mutableStateOf(u.disabled) }
    val timeLimit = remember(u.id) { mutableStateOf(u.limitUptime) }
    // Whole gigabytes show in GB, anything else in MB.
    val bytes = u.limitBytesTotal.toLongOrNull() ?: 0L
    val gb = bytes > 0 && bytes % (1024L * 1024 * 1024) == 0L
    val dataLimit = remember(u.id) { mutableStateOf(if (bytes <= 0) "" else if (gb) "${bytes / (1024L * 1024 * 1024)}" else "${bytes / (1024 * 1024)}") }
    val dataUnit = remember(u.id) { mutableStateOf(if (gb) "GB" else "MB") }
    val comment = remember(u.id) { mutableStateOf(u.comment) }
    val busy = remember { mutableStateOf(false) }
    val confirmReset = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    LaunchedEffect(session.id) {
        runCatching {
            servers.value = listOf("all") + WelnonexRepository.hotspotServers(session)
            profiles.value = WelnonexRepository.userProfiles(session)
        }
    }

    ScrollableForm {
        SectionHeader("Edit User ${user.value.name}")
        DropdownField("Server", servers.value, server.value, { server.value = it })
        FormField("Username", userName.value, { userName.value = it })
        FormField("Password", password.value, { password.value = it }, isPassword = true)
        DropdownField("Profile", profiles.value.map { it.name }, profile.value, { profile.value = it })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Disabled", Modifier.weight(1f))
            Switch(disabled.value, { disabled.value = it })
        }
        FormField("Time Limit", timeLimit.value, { timeLimit.value = it }, hint = "contoh: 1d, 2h30m (0 = tanpa limit)")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FormField("Data Limit", dataLimit.value, { dataLimit.value = it }, Modifier.weight(1f), keyboardType = KeyboardType.Number)
            DropdownField("Satuan", listOf("MB", "GB"), dataUnit.value, { dataUnit.value = it }, Modifier.weight(1f))
        }
        FormField("Comment", comment.value, { comment.value = it })
        Text("Uptime: ${user.value.uptime.ifBlank { "-" }}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    saveHotspotUser(session, u, dataLimit, dataUnit, server, userName, password, profile, disabled, timeLimit, comment, busy, user)
                }
            },
            enabled = !busy.value && userName.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Simpan") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { confirmReset.value = true }, enabled = !busy.value, modifier = Modifier.weight(1f)) { Text("Reset") }
            OutlinedButton(
                onClick = { scope.launch { sendVoucherToPrinter(busy, session, profiles, profile, userName, password, timeLimit, comment) } },
                enabled = !busy.value, modifier = Modifier.weight(1f),
            ) { Text("Cetak") }
        }
        Button(
            onClick = { confirmDelete.value = true },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text("Hapus User") }
    }

    if (confirmReset.value) {
        ConfirmDialog(
            "Reset ${user.value.name}?",
            "Limit uptime dan comment dikosongkan, counter direset.",
            confirmText = "Reset",
            onConfirm = { confirmReset.value = false; scope.launch { resetHotspotUser(session, u, busy, user) } },
            onDismiss = { confirmReset.value = false },
        )
    }
    if (confirmDelete.value) {
        ConfirmDialog(
            "Hapus ${user.value.name}?",
            "User dihapus dari router.",
            onConfirm = { confirmDelete.value = false; scope.launch { removeHotspotUser(session, u) } },
            onDismiss = { confirmDelete.value = false },
        )
    }
}

package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.AsyncScreen
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.KeyValue
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.StatusBadge
import com.welnonex.mobile.ui.theme.SuccessGreen
import com.welnonex.mobile.ui.theme.WarningAmber
import com.welnonex.mobile.util.Formatters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UserProfilesScreen() {
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    val profiles = remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    val monitors = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val deleting = remember { mutableStateOf<UserProfile?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(session.id) { loadUserProfiles(scope, session, profiles, monitors, error, loading) }
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { AppState.push(Screen.AddProfile) },
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text("Tambah") },
            )
        },
    ) { pad ->
        AsyncScreen(loading.value, error.value, { loadUserProfiles(scope, session, profiles, monitors, error, loading) }) {
            UserProfilesBody(pad, session, profiles, monitors, deleting)
        }
    }
    deleting.value?.let { p ->
        ConfirmDialog(
            "Hapus profile ${p.name}?",
            "Profile dihapus dari router.",
            onConfirm = {
                deleting.value = null
                scope.launch { RemoveProfileAction(session, p, scope, profiles, monitors, error, loading).run() }
            },
            onDismiss = { deleting.value = null },
        )
    }
}

/**
 * Muat user profile dan status scheduler "Monitor Profile <nama>" tiap profile
 * (true = aktif, false = nonaktif; tidak ada = tanpa monitor).
 */
internal fun loadUserProfiles(
    scope: CoroutineScope,
    session: RouterSession,
    profiles: MutableState<List<UserProfile>>,
    monitors: MutableState<Map<String, Boolean>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    scope.launch {
        try {
            profiles.value = WelnonexRepository.userProfiles(session)
            monitors.value = WelnonexRepository.schedulers(session)
                .filter { it.comment.startsWith("Monitor Profile ") }
                .associate { it.comment.removePrefix("Monitor Profile ") to !it.disabled }
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "Gagal memuat user profile"
        } finally {
            loading.value = false
        }
    }
}

@Composable
internal fun UserProfilesHeader(profiles: MutableState<List<UserProfile>>, monitors: MutableState<Map<String, Boolean>>) {
    Text(
        "${profiles.value.size} profile • ${monitors.value.count { it.value }} monitor aktif",
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun LegacyDateWarning(profiles: MutableState<List<UserProfile>>) {
    val old = profiles.value.filter { it.legacyDateScript }
    ModernCard {
        Text(
            "${old.size} profile masih memakai skrip tanggal lama: ${old.joinToString { it.name }}. " +
                "Buka Edit lalu Simpan agar skripnya diperbarui.",
            Modifier.padding(12.dp), color = WarningAmber, style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun UserProfileItem(
    p: UserProfile,
    session: RouterSession,
    monitors: MutableState<Map<String, Boolean>>,
    deleting: MutableState<UserProfile?>
) {
    ModernCard {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                monitors.value[p.name]?.let { on ->
                    StatusBadge(if (on) "Monitor ON" else "Monitor OFF", if (on) SuccessGreen else MaterialTheme.colorScheme.error, compact = true)
                }
            }
            KeyValue("Masa aktif", p.validity.ifBlank { "-" })
            KeyValue("Harga", Formatters.formatMoney(p.price.ifBlank { "0" }, session.currency))
            KeyValue("Harga jual", Formatters.formatMoney(p.sellingPrice.ifBlank { "0" }, session.currency))
            KeyValue("Rate limit", p.rateLimit.ifBlank { "-" })
            KeyValue("Shared users", p.sharedUsers.ifBlank { "1" })
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { AppState.editingProfile = p; AppState.push(Screen.EditProfile) }) { Text("Edit") }
                TextButton(onClick = { deleting.value = p }) { Text("Hapus", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

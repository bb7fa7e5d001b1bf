package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.HotspotUser
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.LoadingErrorEmpty
import com.welnonex.mobile.ui.common.MikhCard
import com.welnonex.mobile.ui.common.StatusBadge
import com.welnonex.mobile.util.Formatters
import com.welnonex.mobile.util.VoucherBatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun HotspotUsersScreen() {
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val users = remember { mutableStateOf<List<HotspotUser>>(emptyList()) }
    val profiles = remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    val profileFilter = remember { mutableStateOf("all") }
    val batchFilter = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val menuFor = remember { mutableStateOf<HotspotUser?>(null) }
    val confirmBatch = remember { mutableStateOf<VoucherBatch?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val busyDelete = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // A new profile filter is applied on the router, so it reloads the list.
    LaunchedEffect(session.id, profileFilter.value) {
        load(scope, session, profiles, profileFilter, users, error, loading)
    }
    val batchCounts = users.value.groupingBy { VoucherBatch.groupKey(it.comment) }.eachCount()
    val batches = VoucherBatch.sortedDistinct(users.value.map { it.comment })
    val q = query.value.trim()
    val shown = users.value.filter { u ->
        (batchFilter.value == null || VoucherBatch.groupKey(u.comment) == batchFilter.value) &&
            (q.isBlank() || u.name.contains(q, true) || u.profile.contains(q, true) || u.server.contains(q, true))
    }
    val selectionMode = selectedIds.value.isNotEmpty()

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { AppState.push(Screen.AddUser) }) { Icon(Icons.Default.Add, "Tambah User") }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (selectionMode) "${selectedIds.value.size} dipilih" else "Hotspot Users ${shown.size}/${users.value.size}",
                    Modifier.weight(1f), color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                )
                if (selectionMode) {
                    TextButton(onClick = { selectedIds.value = emptySet() }) { Text("Batal") }
                    TextButton(onClick = { confirmDelete.value = true }, enabled = !busyDelete.value) {
                        Text("Hapus", color = MaterialTheme.colorScheme.error)
                    }
                } else {
                    IconButton(
                        onClick = {
                            busy.value = true
                            scope.launch {
                                try { exportHotspotUsers(session, context, busy) }
                                catch (e: Exception) { busy.value = false; AppState.toast(e.message ?: "Gagal export") }
                            }
                        },
                        enabled = !busy.value,
                    ) { Icon(Icons.Default.Download, "Export CSV") }
                    IconButton(onClick = { load(scope, session, profiles, profileFilter, users, error, loading) }) {
                        Icon(Icons.Default.Refresh, "Refresh")
                    }
                }
            }
            Box(Modifier.padding(horizontal = 12.dp)) { QueryField(query) }
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    // The profile filter uses the fixed string "all" for no profile filter, so this pill shows
                    // as selected only while that value is set.
                    FilterChipPill(
                        label = "Semua",
                        selected = profileFilter.value == "all",
                        onClick = { profileFilter.value = "all" }
                    )
                }
                items(profiles.value, key = { it.id }) { p ->
                    FilterChipPill(p.name, profileFilter.value == p.name, HotspotUsersProfileSelect(p, profileFilter))
                }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    // The count is the size of the whole user list, not a per-batch number. A null filter
                    // means all batches, so this chip clears any batch choice.
                    BatchChip(
                        label = "Semua batch",
                        count = users.value.size,
                        selected = batchFilter.value == null,
                        onClick = { batchFilter.value = null }
                    )
                }
                val noBatchCount = batchCounts[""] ?: 0
                item {
                    // Here the batch filter holds three states: null for all batches, "" for no batch, and a
                    // batch's raw value for that batch. Tapping again clears it.
                    BatchChip(
                        label = "Tanpa batch",
                        count = noBatchCount,
                        selected = batchFilter.value == "",
                        onClick = { batchFilter.value = if (batchFilter.value == "") null else "" }
                    )
                }
                batches.forEach { b ->
                    item { BatchChip(b.display, batchCounts[b.raw] ?: 0, batchFilter.value == b.raw, HotspotUsersBatchSelect(b, batchFilter)) }
                    if (batchFilter.value == b.raw) item {
                        // A batch with no entry in the counts map shows 0. The chip is disabled while a delete is
                        // running. Tapping it only marks the batch for confirmation.
                        DeleteBatchChip(
                            count = batchCounts[b.raw] ?: 0,
                            enabled = !busyDelete.value,
                            onClick = { confirmBatch.value = b }
                        )
                    }
                }
            }
            LoadingErrorEmpty(
                loading = loading.value,
                error = error.value,
                empty = shown.isEmpty(),
                emptyText = "Tidak ada user",
                onRetry = { load(scope, session, profiles, profileFilter, users, error, loading) },
            ) {
                LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(shown, key = { it.id }) { u ->
                        MikhCard(onClick = HotspotUsersRowAction(selectionMode, u, selectedIds), onLongClick = HotspotUsersOpenMenu(u, menuFor)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (selectionMode) Checkbox(u.id in selectedIds.value, { HotspotUsersToggleSelection(u, selectedIds)() })
                                Column(Modifier.weight(1f)) {
                                    Text(u.name, fontWeight = FontWeight.Bold)
                                    Text("${u.profile} • ${u.server.ifBlank { "all" }} • ${Formatters.formatUptime(u.uptime)}",
                                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    if (u.comment.isNotBlank()) Text(VoucherBatch.parse(u.comment).display, style = MaterialTheme.typography.labelSmall)
                                }
                                if (u.disabled) StatusBadge("DISABLED", MaterialTheme.colorScheme.error, compact = true)
                            }
                        }
                    }
                }
            }
        }
    }

    menuFor.value?.let { u ->
        Box {
            DropdownMenu(expanded = true, onDismissRequest = { menuFor.value = null }) {
                DropdownMenuItem(text = { Text("Pilih") }, onClick = { menuFor.value = null; HotspotUsersToggleSelection(u, selectedIds)() })
                DropdownMenuItem(text = { Text("Edit") }, onClick = { menuFor.value = null; HotspotUsersRowAction(false, u, selectedIds)() })
            }
        }
    }
    confirmBatch.value?.let { b ->
        ConfirmDialog(
            "Hapus batch ${b.display}?",
            "${batchCounts[b.raw] ?: 0} user dengan comment \"${b.raw}\" dihapus dari router.",
            onConfirm = {
                confirmBatch.value = null
                AppState.mintaPinAdmin("Hapus batch ${b.display} dari router?") {
                    busyDelete.value = true
                    scope.launch { deleteBatch(session, b, busyDelete, batchFilter, scope, profiles, profileFilter, users, error, loading) }
                }
            },
            onDismiss = { confirmBatch.value = null },
        )
    }
    if (confirmDelete.value) {
        ConfirmDialog(
            "Hapus ${selectedIds.value.size} user?",
            "User yang dipilih dihapus dari router.",
            onConfirm = {
                confirmDelete.value = false
                AppState.mintaPinAdmin("Hapus ${selectedIds.value.size} user hotspot dari router?") {
                    busyDelete.value = true
                    scope.launch { deleteIds(session, selectedIds.value.toList(), busyDelete, selectedIds, scope, profiles, profileFilter, users, error, loading) }
                }
            },
            onDismiss = { confirmDelete.value = false },
        )
    }
}

/** Chip batch dengan jumlah user di dalamnya. */
@Composable
internal fun BatchChip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected, onClick, { Text(label) }, trailingIcon = { BatchChipCountLabel(count, selected)() }, shape = RoundedCornerShape(50))
}

/** Chip hapus untuk batch yang sedang dipilih. */
@Composable
internal fun DeleteBatchChip(count: Int, enabled: Boolean, onClick: () -> Unit) {
    AssistChip(
        onClick, { Text("Hapus batch ($count)") }, enabled = enabled,
        leadingIcon = { Icon(Icons.Default.Delete, null, Modifier.size(16.dp)) },
        shape = RoundedCornerShape(50),
        colors = AssistChipDefaults.assistChipColors(labelColor = MaterialTheme.colorScheme.error, leadingIconContentColor = MaterialTheme.colorScheme.error),
    )
}

/** Muat profile (untuk pill) dan user hotspot; "all" berarti tanpa filter profile. */
private fun load(
    scope: CoroutineScope,
    session: RouterSession,
    profiles: MutableState<List<UserProfile>>,
    profileFilter: MutableState<String>,
    users: MutableState<List<HotspotUser>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    scope.launch {
        try {
            profiles.value = WelnonexRepository.userProfiles(session)
            users.value = WelnonexRepository.users(session, profileFilter.value.takeIf { it != "all" })
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "Gagal memuat user hotspot"
        } finally {
            loading.value = false
        }
    }
}

/**
 * Deletes the given user ids, then clears the selection and reloads.
 */
private suspend fun deleteIds(
    session: RouterSession,
    ids: List<String>,
    busyDelete: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    profiles: MutableState<List<UserProfile>>,
    profileFilter: MutableState<String>,
    users: MutableState<List<HotspotUser>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    val res = WelnonexRepository.removeUsers(session, ids)
    busyDelete.value = false
    AppState.toast(res.message)
    // Selected ids refer to users just removed, so the selection is cleared before the reload.
    selectedIds.value = emptySet()
    load(scope, session, profiles, profileFilter, users, error, loading)
}

/**
 * Deletes every user whose comment equals the batch's raw value, then refreshes the user list. The
 * caller sets busyDelete before calling; it is cleared here once the router call returns.
 */
private suspend fun deleteBatch(
    session: RouterSession,
    batch: VoucherBatch,
    busyDelete: MutableState<Boolean>,
    batchFilter: MutableState<String?>,
    scope: CoroutineScope,
    profiles: MutableState<List<UserProfile>>,
    profileFilter: MutableState<String>,
    users: MutableState<List<HotspotUser>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    val res = WelnonexRepository.removeUsersByComment(session, batch.raw)
    busyDelete.value = false
    // A zero requested count means no user carried this comment, so a different toast replaces the
    // result message.
    AppState.toast(if (res.requested == 0) "Batch ini sudah kosong" else "Batch ${batch.date}: ${res.message}")
    // The removed batch can no longer be used as a filter
    if (batchFilter.value == batch.raw) batchFilter.value = null
    // Reloads profiles and users so the deleted vouchers vanish from the list.
    load(scope, session, profiles, profileFilter, users, error, loading)
}

/**
 * Search box bound directly to query, so every keystroke updates it and re-filters at once. A
 * single line keeps the field at a fixed height.
 */
@Composable
private fun QueryField(query: MutableState<String>) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Cari user / profile / server") },
        leadingIcon = {
            Icon(
                Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        trailingIcon = {
            if (query.value.isNotBlank()) {
                // Reset to empty so a blank query makes the count label switch back to its totals
                // view.
                TextButton(onClick = { query.value = "" }) { Text("Clear") }
            }
        },
        singleLine = true,
        shape = MaterialTheme.shapes.small
    )
}

/*
 * Lists PPP secrets that are currently isolated and lets the user restore one or isolate another.
 * load() fills items from WelnonexRepository.isolirUsers, and both the restore button and a
 * successful isolation call it again. The floating button fetches all secrets, drops those
 * TagSecret marks as isolated, and opens a picker. Tapping a name sets pickedUser, which opens a
 * confirm dialog that calls moveToIsolir. Messages from either path go into info and appear in a
 * MessageDialog.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.KeyValue
import com.welnonex.mobile.ui.common.LoadingErrorEmpty
import com.welnonex.mobile.ui.common.MessageDialog
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.util.TagSecret

import kotlinx.coroutines.launch

/** Pelanggan PPP yang sedang diisolir, dengan aksi pulihkan dan isolir pelanggan lain. */
@Composable
fun PppIsolirScreen() {
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val info = remember { mutableStateOf<String?>(null) }
    // Id secret yang sedang dipulihkan; null = tidak ada.
    val busy = remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<PppSecret>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Secret yang bisa dipilih untuk diisolir; null = pemilih tertutup.
    var pilihan by remember { mutableStateOf<List<PppSecret>?>(null) }
    val pickedUser = remember { mutableStateOf<PppSecret?>(null) }

    // A failed load keeps the previous items and sets error; loading is cleared in finally either
    // way. load() never sets loading to true itself, so the isolate path does that before calling
    // it.
    fun load() {
        scope.launch {
            try {
                items = WelnonexRepository.isolirUsers(session)
                error = null
            } catch (e: Exception) {
                error = e.message ?: "Gagal memuat data"
            } finally {
                loading.value = false
            }
        }
    }
    // Runs on first composition and again whenever the selected router's id changes.
    LaunchedEffect(session.id) { load() }

    // Each tap fetches the secret list afresh. A failure shows in the message dialog and leaves
    // pilihan unchanged.
    Scaffold(floatingActionButton = {
        ExtendedFloatingActionButton(onClick = {
            scope.launch {
                // Yang sudah terisolir tidak ditawarkan lagi.
                runCatching { WelnonexRepository.pppSecrets(session) }
                    .onSuccess { all -> pilihan = all.filter { !TagSecret.isolir(it) } }
                    .onFailure { info.value = it.message ?: "Gagal memuat PPP secret" }
            }
        }) { Text("Isolir pelanggan") }
    }) { inner ->
        LoadingErrorEmpty(loading.value, error, items.isEmpty(), "Tidak ada pelanggan yang diisolir", { load() }, Modifier.padding(inner)) {
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(items, key = { it.id }) { u ->
                    ModernCard {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(u.name, fontWeight = FontWeight.Bold)
                                KeyValue("Profile", u.profile.ifBlank { "-" })
                                KeyValue("Komentar", u.comment.ifBlank { "-" })
                            }
                            // busy holds a single id, so every Pulihkan button is disabled while
                            // any restore runs. It is set before isolirRestoreAction is called,
                            // and that function receives busy along with the reload callback.
                            Button(enabled = busy.value == null, onClick = {
                                busy.value = u.id
                                isolirRestoreAction(scope, session, u, info, loading, busy) { load() }
                            }) { Text("Pulihkan") }
                        }
                    }
                }
            }
        }
    }

    // An empty filtered list still opens the dialog and shows the all-isolated message. Both
    // dismissing and Tutup clear pilihan, which closes it.
    pilihan?.let { list ->
        AlertDialog(
            onDismissRequest = { pilihan = null },
            title = { Text("Pilih pelanggan") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (list.isEmpty()) Text("Semua pelanggan sudah diisolir")
                    list.forEach { IsolateUserRow(it, pickedUser) }
                }
            },
            confirmButton = { TextButton(onClick = { pilihan = null }) { Text("Tutup") } },
        )
    }
    // On confirm, both the confirm dialog and the picker close before the request is sent.
    pickedUser.value?.let { u ->
        ConfirmDialog(
            title = "Isolir ${u.name}?",
            message = "Pelanggan dipindah ke profile isolir, alamat IP-nya dikosongkan dan sesi aktifnya diputus.",
            confirmText = "Isolir",
            onConfirm = {
                pickedUser.value = null
                pilihan = null
                scope.launch {
                    // The message is shown whether or not the move succeeded. Only on success is
                    // the isolation setup checked and the list reloaded.
                    val (ok, msg) = WelnonexRepository.moveToIsolir(session, u.id, u.profile)
                    info.value = msg
                    if (ok) {
                        // Setup notes reach the user as a toast only when they are not blank.
                        AppState.ensureIsolirSetup { note -> if (note.isNotBlank()) AppState.toast(note) }
                        loading.value = true
                        load()
                    }
                }
            },
            onDismiss = { pickedUser.value = null },
        )
    }
    // Cleared when the message dialog is dismissed.
    info.value?.let { MessageDialog(it) { info.value = null } }
}

/**
 * Tapping a row only sets pickedUser. The confirm dialog in PppIsolirScreen reacts to that state,
 * and the picker stays open underneath it until the isolation is confirmed.
 */
@Composable
private fun ColumnScope.IsolateUserRow(
    u: PppSecret,
    pickedUser: MutableState<PppSecret?>,
) {
    // A blank profile is shown as "default", e.g. "alice  (default)". Only the label changes; the
    // stored profile stays blank.
    Text(
        "${u.name}  (${u.profile.ifBlank { "default" }})",
        modifier = Modifier
            .clickable { pickedUser.value = u }
            .padding(10.dp),
        fontSize = 13.sp
    )
}

package com.welnonex.mobile.ui

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.welnonex.mobile.data.MikrotikBackup
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.StatusBadge
import com.welnonex.mobile.ui.theme.DangerRed
import com.welnonex.mobile.ui.theme.SuccessGreen
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun RouterBackupScreen() {
    // Without a selected session the screen renders nothing; every action below relies on this
    // non-null session.
    val s = AppState.selected ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var files by remember { mutableStateOf<List<RouterFileInfo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf(MikrotikBackup.defaultName(s.identity, s.ros)) }
    var password by remember { mutableStateOf("") }
    var exportText by remember { mutableStateOf<String?>(null) }
    var exportName by remember { mutableStateOf("") }
    var showText by remember { mutableStateOf(false) }
    var pendingRestore by remember { mutableStateOf<RouterFileInfo?>(null) }
    var restoreReboot by remember { mutableStateOf(true) }
    var pendingDelete by remember { mutableStateOf<RouterFileInfo?>(null) }

    // Sets loading and clears error before launching, so the list area shows the spinner text
    // instead of a stale error while the request runs.
    fun reload() {
        loading = true
        error = null
        scope.launch {
            try {
                files = MikrotikBackup.listFiles(s)
            } catch (e: Exception) {
                // A null exception message still yields a visible error, keeping the error branch
                // of the list from rendering an empty line.
                error = e.message ?: "Gagal membaca daftar file router"
            } finally {
                loading = false
            }
        }
    }
    // Keyed on the session id, so switching routers reruns the listing while recompositions of the
    // same session do not.
    LaunchedEffect(s.id) { reload() }

    // Tulis teks ke cache lalu bagikan lewat FileProvider agar bisa disimpan ke HP.
    fun saveToPhone(fileName: String, text: String) {
        try {
            // Files are written under cacheDir/backup so FileProvider can expose them; a second
            // save with the same name overwrites the earlier file.
            val dir = File(context.cacheDir, "backup").apply { mkdirs() }
            // Blank or whitespace-only names fall back to "welnonex-export", and any existing
            // ".rsc" is stripped before re-adding it, so "router.rsc" and "router" both become
            // "router.rsc" and the suffix is never doubled.
            val clean = fileName.trim().ifBlank { "welnonex-export" }.removeSuffix(".rsc") + ".rsc"
            val f = File(dir, clean)
            f.writeText(text)
            // The authority must match the provider declared in the manifest as packageName +
            // ".fileprovider"; a mismatch throws here and lands in the catch below as a toast.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, clean)
                // Without this flag the receiving app cannot open the content URI, because the
                // cache file is private to this app.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(send, "Simpan konfigurasi router"))
            AppState.toast("$clean (${text.length} karakter) siap disimpan")
        } catch (e: Exception) {
            AppState.toast("Gagal menyimpan: ${e.message}")
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { BackupHeader(s) }

        // --- Export -------------------------------------------------------
        item { Text("Export konfigurasi", style = MaterialTheme.typography.titleSmall) }
        item {
            BackupActions(
                scope = scope,
                session = s,
                name = name,
                password = password,
                busy = busy,
                onBusy = { busy = it },
                onExport = { text, fileName ->
                    exportText = text
                    exportName = fileName
                },
                onCreated = { reload() },
                onPassword = { password = it },
                onName = { name = it }
            )
        }
        // The export card appears only after an export or a read has produced text; it stays until
        // the screen leaves composition.
        exportText?.let { text ->
            item {
                ExportTextCard(
                    text,
                    exportName,
                    onShow = { showText = true },
                    onSave = { saveToPhone(exportName, text) }
                )
            }
        }

        // --- File router --------------------------------------------------
        item {
            FileListActions(
                onRefresh = { reload() }
            )
        }

        if (loading) item { Text("Memuat daftar file...") }
        else if (error != null) item {
            Column {
                Text(error ?: "", color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { reload() }) { Text("Coba lagi") }
            }
        }
        else if (files.isEmpty()) item { Text("Belum ada file backup di router") }
        else items(files, key = { it.id.ifBlank { it.name } }) { info ->
            RouterFileCard(
                file = info,
                busy = busy,
                onRead = {
                    busy = true
                    scope.launch {
                        try {
                            // A read result replaces any earlier export text, so the same card and
                            // dialog show either a fresh export or a file read from the router.
                            exportText = MikrotikBackup.readFile(s, info)
                            exportName = info.name
                        } catch (e: Exception) {
                            AppState.toast("Gagal membaca: ${e.message}")
                        } finally {
                            busy = false
                        }
                    }
                },
                onRestore = {
                    restoreReboot = true
                    pendingRestore = info
                },
                onDelete = { pendingDelete = info }
            )
        }
        item {
            Text(
                "File .backup bisa dipulihkan, file .rsc bisa dilihat isinya.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        item { Spacer(Modifier.height(16.dp)) }
    }

    // --- Dialog teks hasil export (+ pilih tujuan simpan) -----------------
    if (showText && exportText != null) {
        AlertDialog(
            onDismissRequest = { showText = false },
            confirmButton = {
                TextButton(onClick = { showText = false; saveToPhone(exportName, exportText!!) }) { Text("Simpan") }
            },
            dismissButton = { TextButton(onClick = { showText = false }) { Text("Tutup") } },
            title = { Text("$exportName.rsc", style = MaterialTheme.typography.titleMedium) },
            text = {
                Text(
                    exportText!!,
                    modifier = Modifier.fillMaxWidth().height(360.dp).verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    lineHeight = 14.sp
                )
            },
            shape = MaterialTheme.shapes.large,
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    // --- Restore (destruktif) ---------------------------------------------
    pendingRestore?.let { info ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingRestore = null
                        busy = true
                        scope.launch {
                            try {
                                // The password typed in the export section is reused here as the
                                // backup password.
                                MikrotikBackup.restore(s, info, password, restoreReboot)
                                // The list is reloaded only after a successful restore; a failure
                                // sets error, which replaces the file list with the retry message.
                                reload()
                            } catch (e: Exception) {
                                // If the router reboots or drops the connection during restore,
                                // the resulting exception is shown through this same error path.
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    },
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.buttonColors(containerColor = DangerRed)
                ) { Text("Pulihkan") }
            },
            dismissButton = { TextButton(onClick = { pendingRestore = null }) { Text("Batal") } },
            title = { Text("Pulihkan konfigurasi?") },
            text = {
                Column {
                    Text("Seluruh konfigurasi router akan DIGANTI dengan isi ${info.name}. Setting yang belum ada di file itu akan hilang.", fontSize = 13.sp)
                    // Returns null when no mismatch is found; the panel below is still drawn, just
                    // with empty text and a neutral colour.
                    val warn = MikrotikBackup.versionMismatchWarning(info.name, s.ros)
                    Spacer(Modifier.height(10.dp))
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = if (warn != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceContainerHigh
                    ) {
                        Text(warn ?: "", Modifier.padding(10.dp), fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = restoreReboot, onCheckedChange = { restoreReboot = it })
                        Text("Reboot router setelah memulihkan", fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Koneksi ke router akan terputus saat reboot.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
            },
            shape = MaterialTheme.shapes.large,
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    // --- Hapus file router --------------------------------------------------
    pendingDelete?.let { info ->
        ConfirmDialog(
            "Hapus file di router?",
            "${info.name} akan dihapus dari /file router.",
            "Hapus",
            onConfirm = {
                pendingDelete = null
                busy = true
                scope.launch {
                    try {
                        MikrotikBackup.deleteFile(s, info)
                        // Reload resets loading and error itself, so a successful delete clears
                        // any previous error message.
                        reload()
                    } catch (e: Exception) {
                        error = e.message
                    } finally {
                        busy = false
                    }
                }
            },
            onDismiss = { pendingDelete = null }
        )
    }
}

@Composable
private fun RouterFileCard(
    file: RouterFileInfo,
    busy: Boolean,
    onRead: () -> Unit,
    onRestore: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                    // The icon is decorative, so it has no content description; the badge text
                    // carries the same backup/script meaning.
                    Icon(
                        if (file.isBackup) Icons.Default.SettingsBackupRestore else Icons.Default.Description,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (file.isBackup) SuccessGreen else MaterialTheme.colorScheme.primary
                    )
                }
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(file.name, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    Text(
                        listOf(file.sizeLabel, file.modified).filter { it.isNotBlank() }.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                StatusBadge(if (file.isBackup) "BACKUP" else "RSC", if (file.isBackup) SuccessGreen else MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A file can show "Lihat", "Pulihkan", both or neither depending on isScript and
                // isBackup; "Hapus" is always shown.
                if (file.isScript) {
                    OutlinedButton(
                        onClick = onRead, modifier = Modifier.weight(1f), enabled = !busy,
                        shape = MaterialTheme.shapes.small, contentPadding = PaddingValues(vertical = 8.dp)
                    ) { Text("Lihat") }
                }
                if (file.isBackup) {
                    OutlinedButton(
                        onClick = onRestore, modifier = Modifier.weight(1f), enabled = !busy,
                        shape = MaterialTheme.shapes.small, contentPadding = PaddingValues(vertical = 8.dp)
                    ) { Text("Pulihkan") }
                }
                // The delete button has no weight, so it keeps its natural width while the other
                // buttons share the remaining space.
                OutlinedButton(
                    onClick = onDelete, enabled = !busy,
                    shape = MaterialTheme.shapes.small, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                ) { Text("Hapus") }
            }
        }
    }
}

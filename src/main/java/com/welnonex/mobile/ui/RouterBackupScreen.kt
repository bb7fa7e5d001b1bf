/*
 * Runs the backup screen for the selected router. It creates system backups and script exports on
 * the router through MikrotikBackup, lists the router's files, and lets the user view a script,
 * restore a .backup or delete a file. RouterBackupScreen owns all the state and passes values and
 * callbacks down to stateless card composables. The private suspend helpers each make one
 * MikrotikBackup call, turn a thrown exception into a failed MikrotikBackupResult, toast its
 * message, and call back to reload the list or hand over text. Every action shares one busy flag,
 * which is set before its coroutine starts, cleared when it ends, and disables the action buttons
 * in between. Exported or read text stays in screen state, so it can be shown in a dialog or
 * shared to another app through a cache file.
 */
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
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.welnonex.mobile.data.MikrotikBackupResult
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.ui.common.StatusBadge
import com.welnonex.mobile.ui.theme.DangerRed
import com.welnonex.mobile.ui.theme.SuccessGreen
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RouterBackupScreen() {
    // Nothing is drawn when no router is selected, and every later call depends on the session s.
    val s = AppState.selected ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var files by remember { mutableStateOf<List<RouterFileInfo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // busy is shared by backup, export, read, restore and delete; while it is true the buttons in
    // BackupActions and RouterFileCard are disabled.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This is seeded once from the router identity and RouterOS version. Because remember has no
    // key, it afterwards changes only through the name field.
    var name by remember { mutableStateOf(MikrotikBackup.defaultName(s.identity, s.ros)) }
    var password by remember { mutableStateOf("") }
    // exportText holds the last exported or read script and is never set back to null here, so the
    // export card stays once text has arrived; exportName is the name it is shown and saved under.
    var exportText by remember { mutableStateOf<String?>(null) }
    var exportName by remember { mutableStateOf("") }
    var showText by remember { mutableStateOf(false) }
    // A non-null pendingRestore or pendingDelete opens the matching confirmation dialog below, and
    // each dialog sets it back to null on confirm or dismiss.
    var pendingRestore by remember { mutableStateOf<RouterFileInfo?>(null) }
    var restoreReboot by remember { mutableStateOf(true) }
    var pendingDelete by remember { mutableStateOf<RouterFileInfo?>(null) }

    // Error is cleared and loading is set before the coroutine starts, so the list area switches
    // to the loading text at once. On failure files is not assigned, so the previous list stays in
    // state, and loading is cleared in finally either way.
    fun reload() {
        loading = true
        error = null
        scope.launch {
            try {
                files = MikrotikBackup.listFiles(s)
            } catch (e: Exception) {
                // A null exception message falls back to a fixed text, so the error branch always
                // has something to show.
                error = e.message ?: "Gagal membaca daftar file router"
            } finally {
                loading = false
            }
        }
    }
    // The list loads on first composition and again whenever the selected session id changes.
    LaunchedEffect(s.id) { reload() }

    // Tulis teks ke cache lalu bagikan lewat FileProvider agar bisa disimpan ke HP.
    fun saveToPhone(fileName: String, text: String) {
        try {
            // mkdirs does nothing when the folder already exists, and writeText overwrites an
            // earlier file of the same name.
            val dir = File(context.cacheDir, "backup").apply { mkdirs() }
            // Blank or whitespace-only names fall back to "welnonex-export", and any existing
            // ".rsc" is stripped before re-adding it, so "router.rsc" and "router" both become
            // "router.rsc" and the suffix is never doubled.
            val clean = fileName.trim().ifBlank { "welnonex-export" }.removeSuffix(".rsc") + ".rsc"
            val f = File(dir, clean)
            f.writeText(text)
            // The authority must match a FileProvider declared for this package whose paths cover
            // the cache backup folder; otherwise getUriForFile throws and the catch below shows
            // the failure toast.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, clean)
                // The read grant lets the app picked in the chooser open the content URI without
                // needing file permissions of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(send, "Simpan konfigurasi router"))
            // The count in the toast is text.length, which counts characters, not bytes.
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
        // The export card exists only after an export or a read has put text into exportText.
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
                count = files.size,
                loading = loading,
                onRefresh = { reload() }
            )
        }

        // Loading takes precedence over the error and over an empty list, so an error is shown
        // only once no load is running; errors from restore or delete also appear here in place of
        // the list. Rows are keyed by the router id, or by the name when the id is blank, and
        // LazyColumn needs these keys to be distinct.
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
                    // Busy is set before launching, so the UI is blocked until the read clears it;
                    // the flag is reset inside the coroutine, because the read finishes later.
                    busy = true
                    scope.launch {
                        try {
                            // The callback stores the text and the name without .rsc, which fills
                            // the export card; the read never opens the text dialog itself.
                            readBackupScript(s, info) { text, fileName -> exportText = text; exportName = fileName }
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
        // The enclosing condition keeps exportText non-null while this dialog is composed. The
        // title adds .rsc back to exportName, so reading router.rsc gives the name router and the
        // title router.rsc.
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
                                // backup password. The list is reloaded only after a successful
                                // restore without reboot; a failure is shown as a toast.
                                restoreSystemBackup(s, info, password, restoreReboot) { reload() }
                            } catch (e: Exception) {
                                // An error set here takes the place of the file list until the
                                // next reload clears it.
                                error = e.message ?: "Gagal memulihkan backup"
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
                    // Returns null when no mismatch is found; the panel below then shows the general
                    // version notice in a neutral colour.
                    val warn = MikrotikBackup.versionMismatchWarning(info.name, s.ros)
                    Spacer(Modifier.height(10.dp))
                    // The surface uses errorContainer only when versionMismatchWarning returned
                    // text, and MismatchText picks its text colour from the same null check.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = if (warn != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceContainerHigh
                    ) {
                        MismatchText(warn)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each tap on a card's restore button resets restoreReboot to true before
                        // opening this dialog, so unticking the box applies only to the current
                        // restore.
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
                    // The dialog closed before this coroutine started. As with restore, an
                    // exception that escapes the helper lands in error.
                    try {
                        removeBackupFile(s, info) { reload() }
                    } catch (e: Exception) {
                        error = e.message ?: "Gagal menghapus file"
                    } finally {
                        busy = false
                    }
                }
            },
            onDismiss = { pendingDelete = null }
        )
    }
}

/**
 * Draws one router file with buttons chosen by its type: Lihat only for scripts, Pulihkan only for
 * backups, and Hapus for every file, all disabled while busy. The icon, its tint and the badge
 * test only isBackup, so any other file is labelled RSC.
 */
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
                    // Blank parts are dropped before joining, so a file with a size but no
                    // modified time shows just the size, with no stray separator.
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
                // The delete button has no weight, so it keeps its own width and the other buttons
                // share the rest of the row.
                OutlinedButton(
                    onClick = onDelete, enabled = !busy,
                    shape = MaterialTheme.shapes.small, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                ) { Text("Hapus") }
            }
        }
    }
}

/**
 * Falls back to the session name when identity is blank and to a dash when the version is blank.
 */
@Composable
private fun BackupHeader(s: RouterSession) {
    SectionHeader("Backup Router · ${s.identity.ifBlank { s.name }}")
    Text(
        "RouterOS ${s.version.ifBlank { "-" }}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp
    )
}

/**
 * This holds no state of its own. Every value comes from the enclosing screen and every edit goes
 * back through its callbacks.
 */
@Composable
private fun BackupActions(
    scope: CoroutineScope,
    session: RouterSession,
    name: String,
    password: String,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    onExport: (String, String) -> Unit,
    onCreated: () -> Unit,
    onPassword: (String) -> Unit,
    onName: (String) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FormField("Nama file", name, onName)
            Spacer(Modifier.height(8.dp))
            FormField("Password backup (opsional)", password, onPassword, password = true)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onBusy(true) runs before launch, so both buttons stay disabled until
                // saveSystemBackupAndRefresh clears the flag after the router call returns.
                Button(
                    onClick = {
                        onBusy(true)
                        scope.launch { saveSystemBackupAndRefresh(session, name, password, onBusy, onCreated) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    shape = MaterialTheme.shapes.small,
                    contentPadding = PaddingValues(vertical = 11.dp),
                    content = { Text("Backup") }
                )
                // Export receives only the file name and not the password. Its result is delivered
                // through onExport as the text and the file name.
                OutlinedButton(
                    onClick = {
                        onBusy(true)
                        scope.launch { exportScriptAndShow(session, name, onBusy, onExport, onCreated) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    shape = MaterialTheme.shapes.small,
                    contentPadding = PaddingValues(vertical = 11.dp),
                    content = { Text("Export .rsc") }
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "File .backup bersifat biner dan hanya bisa diunduh lewat WinBox/FTP/SCP dari router — protokol API tidak bisa mengirim file biner. Pakai Export .rsc kalau mau simpan konfigurasi langsung ke HP.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
}

// Saves a system backup on the router and reloads the file list when it succeeded.
private suspend fun saveSystemBackupAndRefresh(session: RouterSession, name: String, password: String, busy: (Boolean) -> Unit, refresh: () -> Unit) {
    // runCatching turns a thrown exception into a failed result with an Error: message. So busy is
    // cleared and a toast is shown either way, and the list reloads only on success.
    val r = runCatching { MikrotikBackup.saveSystemBackup(session, name, password) }.getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    busy(false); AppState.toast(r.message)
    if (r.ok) refresh()
}

// Exports the router configuration as a script, keeps the text for display and reloads the file list.
private suspend fun exportScriptAndShow(session: RouterSession, name: String, busy: (Boolean) -> Unit, show: (String, String) -> Unit, refresh: () -> Unit) {
    // Unlike the backup path, this reloads the list even when the export fails. Text is passed on
    // only when the call succeeded with non-blank text, and it goes under the raw name from the
    // field.
    val r = runCatching { MikrotikBackup.exportScript(session, name) }.getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    busy(false)
    if (r.ok && r.text.isNotBlank()) { show(r.text, name) }
    AppState.toast(r.message)
    refresh()
}

/** Baca isi .rsc dan tampilkan di dialog. */
private suspend fun readBackupScript(
    session: RouterSession,
    info: RouterFileInfo,
    show: (String, String) -> Unit,
) {
    // Any exception from the read becomes a failed result, so a toast is always shown.
    val res = runCatching { MikrotikBackup.readScript(session, info.name) }
        .getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    // The toast is shown before show is called, so it appears whether or not any text is handed
    // over.
    AppState.toast(res.message)
    if (res.ok && res.text.isNotBlank()) {
        // Stripping .rsc matters because the card, the dialog title and saveToPhone all add it
        // back: router.rsc becomes router and is shown again as router.rsc.
        show(res.text, info.name.removeSuffix(".rsc"))
    }
}

/** Hapus file backup di router. */
private suspend fun removeBackupFile(
    session: RouterSession,
    info: RouterFileInfo,
    refresh: () -> Unit,
) {
    // Exceptions turn into a failed result, so the toast shows.
    val res = runCatching { MikrotikBackup.removeFile(session, info) }
        .getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    AppState.toast(res.message)
    if (res.ok) refresh()
}

/**
 * Loads the named .backup file on the router, passing the password and whether to reboot
 * afterwards, and always toasts the result message.
 */
private suspend fun restoreSystemBackup(
    session: RouterSession,
    target: RouterFileInfo,
    password: String,
    restoreReboot: Boolean,
    refresh: () -> Unit,
) {
    // Failures, including thrown exceptions, become a result with ok false.
    val res = runCatching {
        MikrotikBackup.loadSystemBackup(session, target.name, password, restoreReboot)
    }.getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    AppState.toast(res.message)
    if (res.ok && !restoreReboot) refresh()
}

/**
 * Summarises the export held by the screen. lines() counts a trailing empty line, so the text
 * "a\nb\n" reports 3 lines.
 */
@Composable
private fun ExportTextCard(text: String, exportName: String, onShow: () -> Unit, onSave: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(12.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.CloudDownload, contentDescription = null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Export siap disimpan", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text("$exportName.rsc · ${text.lines().size} baris · ${text.length} karakter", fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = onSave,
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.small,
                    content = { Text("Simpan") }
                )
                // Only asks to show the text; the screen's dialog hides it again.
                OutlinedButton(
                    onClick = onShow,
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.small,
                    content = { Text("Lihat") }
                )
            }
        }
    }
}

/** Header row for the router file list with its refresh button. */
@Composable
private fun FileListActions(count: Int, loading: Boolean, onRefresh: () -> Unit) {
    // The weighted box takes all the free width, which pushes the refresh button to the end of the
    // row.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f)) {
            // The count in the title comes from the file list, so it updates whenever a refresh
            // replaces the list.
            SectionHeader(title = "File di Router ($count)")
        }
        // Disabled while loading is true, which keeps a second refresh from starting while
        // one is still running.
        IconButton(
            onClick = onRefresh,
            enabled = !loading
        ) {
            Icon(Icons.Default.Refresh, contentDescription = "Muat ulang")
        }
    }
}

/**
 * Shows the router-version warning when one is given; otherwise it shows a general notice that
 * .backup files load only on the same RouterOS major version. The text colour matches the surface
 * the restore dialog chose for the same case.
 */
@Composable
private fun MismatchText(mismatch: String?) {
    val msg = mismatch ?: "File .backup hanya cocok untuk RouterOS versi yang sama (6.x ↔ 6.x, 7.x ↔ 7.x). Backup dari ROS 7 tidak bisa dimuat di ROS 6, dan sebaliknya."
    val warn = mismatch != null
    Text(
        msg,
        Modifier.padding(10.dp),
        color = if (warn) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}

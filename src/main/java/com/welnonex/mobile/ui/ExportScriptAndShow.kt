package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.MikrotikBackup
import com.welnonex.mobile.data.MikrotikBackupResult
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope

// Exports the router configuration as a script, keeps the text for display and reloads the file list.
private suspend fun exportScriptAndShow(session: RouterSession, name: MutableState<String>, busy: MutableState<Boolean>, exportText: MutableState<String>, exportName: MutableState<String>, scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String>, files: MutableState<List<RouterFileInfo>>) {
    val r = runCatching { MikrotikBackup.exportScript(session, name.value) }.getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    busy.value = false
    // The export text and name are kept only when the export succeeded and returned non-blank
    // text, so an empty export keeps the previous display.
    if (r.ok && r.text.isNotBlank()) { exportText.value = r.text; exportName.value = name.value }
    AppState.toast(r.message)
    // The file list reloads even after a failed export.
    refresh(scope, loading, error, session, files)
}

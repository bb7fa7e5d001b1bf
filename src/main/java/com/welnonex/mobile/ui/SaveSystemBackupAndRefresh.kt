package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.MikrotikBackup
import com.welnonex.mobile.data.MikrotikBackupResult
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope

// Saves a system backup on the router and reloads the file list when it succeeded.
private suspend fun saveSystemBackupAndRefresh(session: RouterSession, name: MutableState<String>, password: MutableState<String>, busy: MutableState<Boolean>, scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String>, files: MutableState<List<RouterFileInfo>>) {
    // Any exception from the backup call becomes a failed result carrying its message, so busy is
    // always cleared below.
    val r = runCatching { MikrotikBackup.saveSystemBackup(session, name.value, password.value) }.getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    busy.value = false; AppState.toast(r.message)
    // The file list reloads only after a successful save; a failed save leaves it as it was.
    if (r.ok) refresh(scope, loading, error, session, files)
}

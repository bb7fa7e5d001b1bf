package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.MikrotikBackup
import com.welnonex.mobile.data.MikrotikBackupResult
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope

/** Hapus file backup di router. */
private suspend fun removeBackupFile(
    session: RouterSession,
    info: RouterFileInfo,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    files: MutableState<List<RouterFileInfo>>,
) {
    // Exceptions turn into a failed result, so the toast shows and busy always returns to false.
    val res = runCatching { MikrotikBackup.removeFile(session, info) }
        .getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    busy.value = false
    AppState.toast(res.message)
    // The list reloads only after a successful delete; on failure the old list stays.
    if (res.ok) refresh(scope, loading, error, session, files)
}

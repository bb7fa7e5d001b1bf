package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.MikrotikBackup
import com.welnonex.mobile.data.MikrotikBackupResult
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope

private suspend fun restoreSystemBackup(
    session: RouterSession,
    target: RouterFileInfo,
    password: MutableState<String>,
    restoreReboot: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    files: MutableState<List<RouterFileInfo>>,
) {
    // Failures, including thrown exceptions, become a result with ok false, so busy is cleared on
    // every path.
    val res = runCatching {
        MikrotikBackup.loadSystemBackup(session, target.name, password.value, restoreReboot.value)
    }.getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    busy.value = false
    AppState.toast(res.message)
    // After a restore with reboot the router goes down, so the file list is refreshed only when no
    // reboot was asked for.
    if (res.ok && !restoreReboot.value) refresh(scope, loading, error, session, files)
}

package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.MikrotikBackup
import com.welnonex.mobile.data.MikrotikBackupResult
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession

/** Baca isi .rsc dan tampilkan di dialog. */
private suspend fun readBackupScript(
    session: RouterSession,
    info: RouterFileInfo,
    busy: MutableState<Boolean>,
    exportText: MutableState<String?>,
    exportName: MutableState<String>,
) {
    // Any exception from the read becomes a failed result, so the busy flag below is always
    // cleared and a toast is always shown.
    val res = runCatching { MikrotikBackup.readScript(session, info.name) }
        .getOrElse { MikrotikBackupResult(false, "Error: ${it.message}") }
    busy.value = false
    AppState.toast(res.message)
    // A blank script opens no dialog; only the toast reports it.
    if (res.ok && res.text.isNotBlank()) {
        exportText.value = res.text
        exportName.value = info.name.removeSuffix(".rsc")
    }
}

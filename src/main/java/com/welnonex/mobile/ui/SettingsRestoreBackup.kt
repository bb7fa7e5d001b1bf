/*
 * Applies a parsed backup and sets the two notification switches to its values.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.BackupData

suspend fun settingsRestoreBackup(d: BackupData, offlineNotifyOn: MutableState<Boolean>, tagihanNotifyOn: MutableState<Boolean>) {
    // The switches change only if restoreBackup returns without throwing; otherwise they keep
    // their old values and the error is toasted.
    try { AppState.restoreBackup(d); offlineNotifyOn.value = d.offlineNotify; tagihanNotifyOn.value = d.tagihanNotify; AppState.toast("Backup dipulihkan: ${d.summary}") }
    catch (e: Exception) { AppState.toast("Gagal restore: ${e.message}") }
}

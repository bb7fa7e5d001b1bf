/*
 * Reads a chosen backup file as text and parses it, handing a recognized backup to the caller
 * through restoreUntuk rather than restoring it here.
 */
package com.welnonex.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.BackupData
import com.welnonex.mobile.data.BackupManager

suspend fun readBackupFileForRestore(
    context: Context,
    uri: Uri,
    restoreUntuk: MutableState<BackupData?>,
) {
    try {
        // An unopenable URI is treated as an empty file
        val text = context.contentResolver.openInputStream(uri)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        val data = BackupManager.parse(text)
        // A null parse result only shows a toast, and restoreUntuk keeps its old value.
        if (data == null) AppState.toast("File backup tidak dikenali") else restoreUntuk.value = data
    } catch (e: Exception) { AppState.toast("Gagal restore: ${e.message}") }
}

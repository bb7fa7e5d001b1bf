/*
 * Callback that, when invoked, arms a restore of its file with reboot allowed, through two shared
 * states.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.RouterFileInfo

/** Minta konfirmasi sebelum file .backup dipulihkan (izin reboot diaktifkan). */
private class RestoreRequest(
    private val info: RouterFileInfo,
    private val restoreReboot: MutableState<Boolean>,
    private val pendingRestore: MutableState<RouterFileInfo?>,
) : () -> Unit {
    override fun invoke() {
        // Set before pendingRestore so the flag is already true once a pending file appears.
        restoreReboot.value = true
        pendingRestore.value = info
    }
}

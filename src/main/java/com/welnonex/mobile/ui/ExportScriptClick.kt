package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler that sets busy before launching, so the UI is blocked until readBackupScript
 * clears it.
 */
private class ExportScriptClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val info: RouterFileInfo,
    private val session: RouterSession,
    private val exportText: MutableState<String?>,
    private val exportName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        // The flag is reset inside the coroutine, not here, because the read finishes later.
        scope.launch { readBackupScript(session, info, busy, exportText, exportName) }
    }
}

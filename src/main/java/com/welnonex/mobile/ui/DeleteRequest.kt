/*
 * Callback that marks its file as pending deletion when invoked.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.RouterFileInfo

private class DeleteRequest(
    private val info: RouterFileInfo,
    private val pendingDelete: MutableState<RouterFileInfo?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any file already pending.
        pendingDelete.value = info
    }
}

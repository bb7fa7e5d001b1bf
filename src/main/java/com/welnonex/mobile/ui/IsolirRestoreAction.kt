/*
 * Launches a coroutine that restores the user through the repository and shows the returned
 * message in info; only on success does it set loading and call reload.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.data.RouterSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun isolirRestoreAction(
    scope: CoroutineScope,
    session: RouterSession,
    user: PppSecret,
    info: MutableState<String?>,
    loading: MutableState<Boolean>,
    busy: MutableState<String?>,
    reload: () -> Unit,
) {
    scope.launch {
        val (ok, msg) = WelnonexRepository.restoreFromIsolir(session, user.id)
        info.value = msg
        if (ok) {
            loading.value = true
            reload()
        }
        // Runs after both outcomes, so busy is cleared whether the restore succeeded or failed.
        busy.value = null
    }
}

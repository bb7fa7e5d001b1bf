/*
 * Sends a shutdown command through the repository, clears the busy flag, and shows the outcome in
 * the message state.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

internal suspend fun shutdownRouter(
    session: RouterSession,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    val ok = WelnonexRepository.shutdownRouter(session)
    busy.value = false
    message.value = if (ok) "Perintah shutdown dikirim" else "Gagal mengirim perintah shutdown"
    // Disconnect runs whether or not the command was accepted.
    WelnonexRepository.disconnect()
}

/*
 * Sends a reboot command through the repository, clears the busy flag, reports success or failure
 * in the message state, then disconnects.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

internal suspend fun rebootRouter(
    session: RouterSession,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    val ok = WelnonexRepository.rebootRouter(session)
    busy.value = false
    message.value = if (ok) "Perintah reboot dikirim" else "Gagal mengirim perintah reboot"
    // Disconnect runs whether or not the command was accepted.
    WelnonexRepository.disconnect()
}

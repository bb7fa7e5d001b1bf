/*
 * Pings the trimmed host on one port, clears the busy flag, and stores the repository's message
 * prefixed with a check or cross mark.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository

internal suspend fun pingSingleHost(
    port: Int,
    host: MutableState<String>,
    busy: MutableState<Boolean>,
    result: MutableState<String>,
) {
    val (ok, msg) = WelnonexRepository.pingHost(host.value.trim(), port)
    busy.value = false
    result.value = (if (ok) "\u2713 " else "\u2717 ") + msg
}

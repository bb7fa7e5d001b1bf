/*
 * Saves edits to a hotspot user by converting the data limit into bytes and sending every field to
 * the repository. It then clears busy and toasts the returned message. On success it reloads the
 * user into the shared state.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.HotspotUser
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

internal suspend fun saveHotspotUser(
    session: RouterSession,
    u: HotspotUser,
    dataLimit: MutableState<String>,
    dataUnit: MutableState<String>,
    server: MutableState<String>,
    userName: MutableState<String>,
    password: MutableState<String>,
    profile: MutableState<String>,
    disabled: MutableState<Boolean>,
    timeLimit: MutableState<String>,
    comment: MutableState<String>,
    busy: MutableState<Boolean>,
    user: MutableState<HotspotUser>
) {
    // An unparsable limit gives 0, and any unit other than "GB" counts as MB, so 1.5 GB becomes
    // 1610612736 bytes.
    val limBytes =
        (dataLimit.value.toDoubleOrNull() ?: 0.0) *
            (if (dataUnit.value == "GB") 1024.0 * 1024 * 1024 else 1024.0 * 1024)
    // Name, time limit and comment are trimmed, but the password is sent as typed.
    val res = WelnonexRepository.setHotspotUser(
        session, u.id,
        server.value, userName.value.trim(), password.value, profile.value,
        disabled.value, timeLimit.value.trim(), limBytes.toLong().toString(),
        comment.value.trim()
    )
    // Busy is only cleared here; setting it true is left to the caller.
    busy.value = false
    AppState.toast(res.second)
    // The result's first value is the success flag and its second is the message. If the reload
    // fails, user keeps its old value.
    if (res.first) {
        // Muat ulang user dari Mikrotik
        runCatching { WelnonexRepository.hotspotUserById(session, u.id) }.getOrNull()?.let { user.value = it }
    }
}

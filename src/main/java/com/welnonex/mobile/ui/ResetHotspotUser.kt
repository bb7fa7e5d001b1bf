/*
 * Resets a hotspot user by id while showing the busy flag, then toasts a success message naming
 * the user or a failure message.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.HotspotUser
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

internal suspend fun resetHotspotUser(
    session: RouterSession,
    u: HotspotUser,
    busy: MutableState<Boolean>,
    user: MutableState<HotspotUser>
) {
    busy.value = true
    val ok = WelnonexRepository.resetHotspotUser(session, u.id)
    busy.value = false
    // The name comes from the current user state, not from u.
    AppState.toast(if (ok) "User ${user.value.name} di-reset" else "Gagal reset")
}

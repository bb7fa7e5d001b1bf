/*
 * Deletes a single hotspot user by id and shows the repository's message.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.HotspotUser
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

internal suspend fun removeHotspotUser(
    session: RouterSession,
    u: HotspotUser
) {
    val r = WelnonexRepository.removeUsers(session, listOf(u.id))
    AppState.toast(r.message)
    // Leaves the screen only if the repository reports a removal.
    if (r.removed > 0) AppState.pop()
}

package com.welnonex.mobile.ui

import com.welnonex.mobile.data.HotspotUser

/**
 * Aksi setelah PIN admin: buka edit user (push Screen.EditUser).
 */
internal class HotspotUsersEditUserAction(
    private val user: HotspotUser,
) : () -> Unit {

    override fun invoke() {
        // The user is stored before the screen is pushed, so the edit screen can read it.
        AppState.editingHotspotUser = user
        AppState.push(Screen.EditUser)
    }

}

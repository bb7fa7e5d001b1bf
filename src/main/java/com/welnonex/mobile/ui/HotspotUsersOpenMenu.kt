/*
 * Opens the per-user menu by writing the given hotspot user into shared menu state.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.HotspotUser

/**
 * Aksi: buka menu user (menuFor = u).
 */
internal class HotspotUsersOpenMenu(
    private val u: HotspotUser,
    private val menuFor: MutableState<HotspotUser?>,
) : () -> Unit {

    override fun invoke() {
        // A single user is held, so opening a menu for another user replaces the previous one.
        menuFor.value = u
    }

}

/*
 * Sets the profile filter to the chosen profile's name in shared Compose state.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.UserProfile

/**
 * Aksi: pilih profile (set filter).
 */
internal class HotspotUsersProfileSelect(
    private val p: UserProfile,
    private val profileFilter: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Unlike the batch toggle, choosing the same profile again does not clear the filter; the
        // name is simply rewritten.
        profileFilter.value = p.name
    }

}

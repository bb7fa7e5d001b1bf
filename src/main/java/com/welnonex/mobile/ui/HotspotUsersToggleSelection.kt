/*
 * Toggles one hotspot user's id into or out of the shared selection set.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.HotspotUser

/**
 * Aksi: toggle pilih.
 */
internal class HotspotUsersToggleSelection(
    private val u: HotspotUser,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        // Membership is keyed by id, and a fresh set is assigned each time, so an empty set
        // becomes {id} and then empty again.
        selectedIds.value = if (u.id in selectedIds.value) selectedIds.value - u.id else selectedIds.value + u.id
    }

}

/*
 * Handles a tap on a hotspot user row. In selection mode it toggles the user's id in the selected
 * set; otherwise it asks for the admin PIN before opening the user for editing.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.HotspotUser

/**
 * Aksi: mode pilih=toggle; non-pilih=minta PIN untuk edit.
 */
internal class HotspotUsersRowAction(
    private val selectionMode: Boolean,
    private val u: HotspotUser,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        if (selectionMode) {
            // A new set is assigned rather than changed in place, so {a, b} with id b becomes {a}.
            selectedIds.value = if (u.id in selectedIds.value) selectedIds.value - u.id else selectedIds.value + u.id
        } else {
            // The edit action is passed to mintaPinAdmin with the prompt instead of being run
            // directly. When invoked, it stores the user and pushes Screen.EditUser.
            AppState.mintaPinAdmin("Ubah data user hotspot (nama/password)?", HotspotUsersEditUserAction(u))
        }
    }

}

/*
 * Jetpack Compose screen for editing the profile held in AppState.editingProfile under the
 * selected session. Submitting sets a busy flag and runs the repository update in a coroutine. The
 * coroutine then clears busy, shows the returned message and, on success, clears the edited
 * profile and pops the screen.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.EmptyView
import com.welnonex.mobile.ui.common.ScrollableForm
import kotlinx.coroutines.launch

// ---------- EditProfileScreen -------------------------------------------

@Composable
fun EditProfileScreen() {
    // With no selected session the screen returns early and draws nothing.
    val session = AppState.selected ?: return
    val profile = AppState.editingProfile
    if (profile == null) {
        EmptyView("Profile belum dipilih")
        return
    }
    // This scope is tied to the composition, so the update is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    ScrollableForm {
        ProfileForm(
            initial = profile,
            submitLabel = "Simpan Perubahan",
            busy = busy
        ) { data ->
            busy = true
            scope.launch {
                // oldName comes from the loaded profile, so both the name before editing and the
                // edited name are sent.
                val (ok, msg) = WelnonexRepository.updateUserProfile(
                    session = session,
                    id = profile.id,
                    oldName = profile.name,
                    name = data.name,
                    sharedUsers = data.sharedUsers,
                    rateLimit = data.rateLimit,
                    expMode = data.expMode,
                    validity = data.validity,
                    // this form always sends an empty value in this slot
                    "",
                    price = data.price,
                    sellingPrice = data.sellingPrice,
                    lockUser = data.lockUser,
                    addressPool = data.addressPool,
                    parentQueue = data.parentQueue
                )
                // busy is reset before ok is checked, so the form becomes usable again after a
                // failure too.
                busy = false
                AppState.toast(msg)
                if (ok) {
                    // Clearing the edit target means a later visit shows the empty view until
                    // another profile is chosen.
                    AppState.editingProfile = null
                    AppState.pop()
                }
            }
        }
    }
}

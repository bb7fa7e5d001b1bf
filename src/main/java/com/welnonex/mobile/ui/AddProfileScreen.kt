/*
 * Shows a form that creates a profile for the selected session. On submit it marks the form busy,
 * sends the fields to the repository in a coroutine, then clears busy and shows the returned
 * message.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.ScrollableForm

import kotlinx.coroutines.launch

// Layar tambah profile hotspot.
@Composable
fun AddProfileScreen() {
    // With no selected session the screen renders nothing.
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    ScrollableForm {
        ProfileForm(null, "Simpan Profile", busy) { f ->
            busy = true
            scope.launch {
                val (ok, msg) = WelnonexRepository.addUserProfile(
                    session, f.name, f.sharedUsers, f.rateLimit, f.expMode, f.validity, "",
                    f.price, f.sellingPrice, f.lockUser, f.addressPool, f.parentQueue)
                // Busy is cleared on success and on failure alike.
                busy = false
                AppState.toast(msg)
                // The screen closes only on success, so after a failure the user can correct the
                // form and resend.
                if (ok) AppState.pop()
            }
        }
    }
}

/*
 * Deletes one user profile through the repository, shows the returned message as a toast and, on
 * success, reloads the list; the held scope and Compose states are only passed on to
 * loadUserProfiles.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile

import kotlinx.coroutines.CoroutineScope

/** Hapus user profile + muat ulang daftar jika berhasil. */
class RemoveProfileAction(
    private val session: RouterSession,
    private val profile: UserProfile,
    private val scope: CoroutineScope,
    private val profiles: MutableState<List<UserProfile>>,
    private val monitors: MutableState<Map<String, Boolean>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>
) {
    suspend fun run() {
        val (ok, msg) = WelnonexRepository.removeProfile(session, profile.id)
        AppState.toast(msg)
        // A failed removal leaves the shown list and states untouched, though the toast still
        // appears.
        if (ok) {
            loadUserProfiles(scope, session, profiles, monitors, error, loading)
        }
    }
}

package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.HotspotUser
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile

import kotlinx.coroutines.CoroutineScope

/**
 * Deletes the given user ids, then clears the selection and reloads.
 */
private suspend fun deleteIds(
    session: RouterSession,
    ids: List<String>,
    busyDelete: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    profiles: MutableState<List<UserProfile>>,
    profileFilter: MutableState<String>,
    users: MutableState<List<HotspotUser>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    val res = WelnonexRepository.removeUsers(session, ids)
    busyDelete.value = false
    AppState.toast(res.message)
    // Selected ids refer to users just removed, so the selection is cleared before the reload.
    selectedIds.value = emptySet()
    load(scope, session, profiles, profileFilter, users, error, loading)
}

package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.HotspotUser
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile
import com.welnonex.mobile.util.VoucherBatch

import kotlinx.coroutines.CoroutineScope

/**
 * Deletes every user whose comment equals the batch's raw value, then refreshes the user list. The
 * caller sets busyDelete before calling; it is cleared here once the router call returns.
 */
private suspend fun deleteBatch(
    session: RouterSession,
    batch: VoucherBatch,
    busyDelete: MutableState<Boolean>,
    batchFilter: MutableState<String?>,
    scope: CoroutineScope,
    profiles: MutableState<List<UserProfile>>,
    profileFilter: MutableState<String>,
    users: MutableState<List<HotspotUser>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    val res = WelnonexRepository.removeUsersByComment(session, batch.raw)
    busyDelete.value = false
    // A zero requested count means no user carried this comment, so a different toast replaces the
    // result message.
    AppState.toast(if (res.requested == 0) "Batch ini sudah kosong" else "Batch ${batch.date}: ${res.message}")
    // The removed batch can no longer be used as a filter
    if (batchFilter.value == batch.raw) batchFilter.value = null
    // Reloads profiles and users so the deleted vouchers vanish from the list.
    load(scope, session, profiles, profileFilter, users, error, loading)
}

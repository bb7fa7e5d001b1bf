/*
 * Asks the repository to delete expired users for the session, clears the busy flag, and reports
 * the returned count in the message state.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

internal suspend fun removeExpiredUsers(
    session: RouterSession,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    val n = WelnonexRepository.removeExpiredUsers(session)
    busy.value = false
    message.value = "$n user expired dihapus"
}

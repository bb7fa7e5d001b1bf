/*
 * Passes the caller's session list to prefs.saveSessions, or does nothing when prefs is null.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.RouterSession

private suspend fun saveSessionsBlock(list: List<RouterSession>) {
    AppState.prefs?.saveSessions(list)
}

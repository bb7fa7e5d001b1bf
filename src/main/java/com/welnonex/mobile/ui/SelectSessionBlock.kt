/*
 * Stores the given session's id as the selected session in prefs, when prefs exists.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.RouterSession

private suspend fun selectSessionBlock(session: RouterSession) {
    AppState.prefs?.setSelectedSession(session.id)
}

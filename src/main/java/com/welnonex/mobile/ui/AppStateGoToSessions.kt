/*
 * Clears the selected session in AppState.prefs, doing nothing while prefs is null.
 */
package com.welnonex.mobile.ui

suspend fun goToSessions() {
    AppState.prefs?.setSelectedSession(null)
}

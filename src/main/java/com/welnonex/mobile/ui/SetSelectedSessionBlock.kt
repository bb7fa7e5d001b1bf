/*
 * Stores the id of AppState.selected in prefs, passing null when nothing is selected.
 */
package com.welnonex.mobile.ui

private suspend fun setSelectedSessionBlock() {
    AppState.prefs?.setSelectedSession(AppState.selected?.id)
}

/*
 * Persists a logged-out flag and leaves in-memory lists untouched; it does nothing without prefs.
 */
package com.welnonex.mobile.ui

suspend fun logout() {
  AppState.prefs?.setLoggedIn(false)
}

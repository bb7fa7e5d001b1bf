/*
 * Clears the logged-in flag, then the active user id; does nothing when prefs is null.
 */
package com.welnonex.mobile.ui

internal suspend fun AppState.keluar() { prefs?.setLoggedIn(false); prefs?.setActiveUserId(null) }

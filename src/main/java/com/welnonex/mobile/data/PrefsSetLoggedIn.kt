/*
 * Records the logged-in flag as a Boolean under KEY_LOGGED_IN, overwriting any prior value.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setLoggedIn(value: Boolean) {
    this[Prefs.KEY_LOGGED_IN] = value
}

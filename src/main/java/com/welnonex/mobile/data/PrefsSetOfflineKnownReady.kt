/*
 * Writes the given Boolean under KEY_KNOWN_READY in the preferences being edited.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setOfflineKnownReady(value: Boolean) {
    this[Prefs.KEY_KNOWN_READY] = value
}

/*
 * Stores the selected session id, or removes KEY_SELECTED when it is null; an empty string is
 * still stored.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setSelectedSession(id: String?) {
    if (id == null) remove(Prefs.KEY_SELECTED) else this[Prefs.KEY_SELECTED] = id
}

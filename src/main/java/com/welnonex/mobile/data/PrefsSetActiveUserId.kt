/*
 * Stores the active user id, but removes KEY_ACTIVE_USER when the id is null, empty or only
 * whitespace.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setActiveUserId(id: String?) {
    if (id.isNullOrBlank()) remove(Prefs.KEY_ACTIVE_USER) else this[Prefs.KEY_ACTIVE_USER] = id
}

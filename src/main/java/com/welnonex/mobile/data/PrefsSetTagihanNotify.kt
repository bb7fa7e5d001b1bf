/*
 * Writes the given Boolean under KEY_TAGIHAN_NOTIFY in the preferences being edited.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setTagihanNotify(value: Boolean) {
    this[Prefs.KEY_TAGIHAN_NOTIFY] = value
}

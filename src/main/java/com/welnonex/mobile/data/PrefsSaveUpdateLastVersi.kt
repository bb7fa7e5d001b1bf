/*
 * Writes the given string under KEY_UPDATE_LAST_VERSI, replacing any previous value in this edit.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveUpdateLastVersi(versi: String) {
    this[Prefs.KEY_UPDATE_LAST_VERSI] = versi
}

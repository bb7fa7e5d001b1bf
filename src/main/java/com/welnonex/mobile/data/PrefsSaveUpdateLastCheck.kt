/*
 * Writes the given Long timestamp under KEY_UPDATE_LAST_CHECK, overwriting any earlier value.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveUpdateLastCheck(ts: Long) {
    this[Prefs.KEY_UPDATE_LAST_CHECK] = ts
}

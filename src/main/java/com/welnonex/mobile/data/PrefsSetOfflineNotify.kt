/*
 * Writes the given Boolean under KEY_OFFLINE_NOTIFY, replacing whatever flag was stored before.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setOfflineNotify(value: Boolean) {
    this[Prefs.KEY_OFFLINE_NOTIFY] = value
}

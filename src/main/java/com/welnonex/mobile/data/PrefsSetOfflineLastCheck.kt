/*
 * Stores the millisecond count as decimal text under KEY_LAST_CHECK, so 1500 is saved as "1500".
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setOfflineLastCheck(millis: Long) {
    this[Prefs.KEY_LAST_CHECK] = millis.toString()
}

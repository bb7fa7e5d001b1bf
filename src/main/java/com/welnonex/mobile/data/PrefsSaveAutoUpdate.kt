/*
 * Stores the auto-update switch as a boolean preference, replacing any earlier setting.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAutoUpdate(on: Boolean) {
    this[Prefs.KEY_AUTO_UPDATE] = on
}

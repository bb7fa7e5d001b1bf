/*
 * Writes the ringkas string unchanged to Prefs.KEY_SYNC_RINGKAS, replacing any earlier value.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSyncRingkasEdit(prefs: MutablePreferences, ringkas: String) {
    prefs[Prefs.KEY_SYNC_RINGKAS] = ringkas
}

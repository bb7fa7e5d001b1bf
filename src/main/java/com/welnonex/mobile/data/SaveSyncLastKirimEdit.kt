/*
 * Stores the Long ts under Prefs.KEY_SYNC_LAST_KIRIM, replacing any earlier value.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSyncLastKirimEdit(prefs: MutablePreferences, ts: Long) {
    prefs[Prefs.KEY_SYNC_LAST_KIRIM] = ts
}

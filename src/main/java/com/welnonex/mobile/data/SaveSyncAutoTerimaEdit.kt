/*
 * Stores on under Prefs.KEY_SYNC_AUTO_TERIMA; saveSyncKodeEdit removes it on a blank kode.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSyncAutoTerimaEdit(prefs: MutablePreferences, on: Boolean) {
    prefs[Prefs.KEY_SYNC_AUTO_TERIMA] = on
}

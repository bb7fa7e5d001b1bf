/*
 * Stores ts under Prefs.KEY_SYNC_PUSH_TS; saveSyncKodeEdit removes it on a blank kode.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSyncPushTsEdit(prefs: MutablePreferences, ts: Long) {
    prefs[Prefs.KEY_SYNC_PUSH_TS] = ts
}

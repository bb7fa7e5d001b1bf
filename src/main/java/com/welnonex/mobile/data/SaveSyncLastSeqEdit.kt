/*
 * Stores seq under Prefs.KEY_SYNC_LAST_SEQ; saveSyncKodeEdit removes it on a blank kode.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSyncLastSeqEdit(prefs: MutablePreferences, seq: Int) {
    prefs[Prefs.KEY_SYNC_LAST_SEQ] = seq
}

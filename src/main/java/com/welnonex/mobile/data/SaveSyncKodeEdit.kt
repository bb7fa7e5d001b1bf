package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSyncKodeEdit(prefs: MutablePreferences, kode: String) {
    // A blank code clears the stored code together with its sync state
    if (kode.isBlank()) {
        prefs.remove(Prefs.KEY_SYNC_KODE)
        prefs.remove(Prefs.KEY_SYNC_AUTO_TERIMA)
        prefs.remove(Prefs.KEY_SYNC_LAST_SEQ)
        prefs.remove(Prefs.KEY_SYNC_PUSH_TS)
    } else {
        // A non-blank code is stored untrimmed, and the other sync keys are left as they are.
        prefs[Prefs.KEY_SYNC_KODE] = kode
    }
}

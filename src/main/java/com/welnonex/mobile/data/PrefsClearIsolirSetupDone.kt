package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearIsolirSetupDone(sessionId: String) {
    // Session ids are kept as a comma-separated list
    val cur = (this[Prefs.KEY_ISOLIR_SETUP] ?: "").split(",").filter { it.isNotBlank() }.toMutableSet()
    cur.remove(sessionId)
    // Removing an absent id changes nothing; removing the last one keeps the key.
    this[Prefs.KEY_ISOLIR_SETUP] = cur.joinToString(",")
}

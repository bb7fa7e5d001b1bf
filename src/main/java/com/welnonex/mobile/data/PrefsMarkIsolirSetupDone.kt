package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markIsolirSetupDone(sessionId: String) {
    // Session ids are kept as a comma-separated list
    val cur = (this[Prefs.KEY_ISOLIR_SETUP] ?: "").split(",").filter { it.isNotBlank() }.toMutableSet()
    // Blanks and repeats drop out: "a,,b" plus "a" stores "a,b".
    cur.add(sessionId)
    this[Prefs.KEY_ISOLIR_SETUP] = cur.joinToString(",")
}

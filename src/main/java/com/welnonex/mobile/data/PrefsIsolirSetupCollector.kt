/*
 * Reads a comma-separated string from each Preferences snapshot and emits it as a set of strings.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsIsolirSetupCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>
) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Example: "a,,b, a" gives {"a", "b", " a"}, with blanks dropped and duplicates merged but
        // entries untrimmed, and an absent key gives an empty set.
        val s = (value[Prefs.KEY_ISOLIR_SETUP] ?: "").split(",").filter { it.isNotBlank() }.toSet()
        collector.emit(s)
    }
}

/*
 * Splits the newline-separated text under KEY_KNOWN_OFFLINE into a set, emitting one set per
 * snapshot.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class KnownOfflineFlowCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[Prefs.KEY_KNOWN_OFFLINE].orEmpty()
        // For example "a\n\nb\na" gives {a, b}: blank lines are dropped, duplicates merge, and a
        // missing key gives an empty set.
        collector.emit(raw.split("\n").filter { it.isNotBlank() }.toSet())
    }
}

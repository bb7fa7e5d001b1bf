/*
 * Emits the KEY_KNOWN_READY boolean once per snapshot, and emits false while the key has never
 * been written.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineKnownReadyFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.KEY_KNOWN_READY] ?: false)
    }
}

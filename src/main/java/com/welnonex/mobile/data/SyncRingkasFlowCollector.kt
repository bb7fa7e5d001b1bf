/*
 * Maps each Preferences snapshot to its KEY_SYNC_RINGKAS value and passes it downstream.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncRingkasFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is emitted as the empty string rather than null.
        collector.emit(value[Prefs.KEY_SYNC_RINGKAS] ?: "")
    }
}

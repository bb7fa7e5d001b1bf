/*
 * Forwards the KEY_SYNC_LAST_SEQ value of each Preferences snapshot downstream.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncLastSeqFlowCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is emitted as 0, so subscribers never see null.
        collector.emit(value[Prefs.KEY_SYNC_LAST_SEQ] ?: 0)
    }
}

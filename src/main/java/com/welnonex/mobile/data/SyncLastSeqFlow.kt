/*
 * Adapts a Preferences flow into an Int flow; each collect wraps the downstream collector in
 * SyncLastSeqFlowCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncLastSeqFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(SyncLastSeqFlowCollector(collector))
    }
}

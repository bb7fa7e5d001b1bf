/*
 * Adapts a Preferences flow into a Long flow; each collect wraps the downstream collector in
 * SyncPushTsFlowCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncPushTsFlow(
    private val flow: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(SyncPushTsFlowCollector(collector))
    }
}

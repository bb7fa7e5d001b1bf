/*
 * Adapts a Preferences flow into a String flow by wrapping each downstream collector in
 * SyncRingkasFlowCollector, one String per snapshot.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncRingkasFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SyncRingkasFlowCollector(collector))
    }
}

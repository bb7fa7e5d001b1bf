/*
 * Adapts a Preferences flow into a Long flow by wrapping each downstream collector in
 * SyncLastTerimaFlowCollector, one Long per snapshot.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncLastTerimaFlow(
    private val flow: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(SyncLastTerimaFlowCollector(collector))
    }
}

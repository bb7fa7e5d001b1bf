/*
 * Maps every Preferences snapshot from source to the KEY_KNOWN_READY flag by handing the
 * downstream collector to OfflineKnownReadyFlowCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflineKnownReadyFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(OfflineKnownReadyFlowCollector(collector))
}

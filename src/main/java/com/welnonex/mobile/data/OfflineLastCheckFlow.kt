/*
 * Maps every Preferences snapshot from source to a Long by handing the downstream collector to
 * OfflineLastCheckFlowCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflineLastCheckFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) =
        source.collect(OfflineLastCheckFlowCollector(collector))
}

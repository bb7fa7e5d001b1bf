/*
 * Maps every Preferences snapshot from source to a set of strings by handing the downstream
 * collector to KnownOfflineFlowCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KnownOfflineFlow(private val source: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) =
        source.collect(KnownOfflineFlowCollector(collector))
}

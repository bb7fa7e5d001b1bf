/*
 * Maps a Preferences flow to fiber node lists by wrapping the downstream collector in
 * PrefsFiberNodesCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsFiberNodesFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val prefs: Prefs
) :
    kotlinx.coroutines.flow.Flow<List<FiberNode>> {
    /**
     * Each call collects source again, with a new wrapper around that caller's collector.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<FiberNode>>) {
        source.collect(PrefsFiberNodesCollector(collector, prefs))
    }
}

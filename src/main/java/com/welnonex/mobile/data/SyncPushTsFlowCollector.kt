/*
 * Forwards the KEY_SYNC_PUSH_TS value of every Preferences snapshot to the wrapped collector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncPushTsFlowCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is emitted as 0L, never as null.
        collector.emit(value[Prefs.KEY_SYNC_PUSH_TS] ?: 0L)
    }
}

/*
 * Maps each Preferences snapshot to its KEY_SYNC_LAST_TERIMA value and passes it on.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncLastTerimaFlowCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key becomes 0L; unchanged values are still re-emitted.
        collector.emit(value[Prefs.KEY_SYNC_LAST_TERIMA] ?: 0L)
    }
}

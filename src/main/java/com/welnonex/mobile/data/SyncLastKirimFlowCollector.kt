/*
 * Maps each Preferences snapshot to its KEY_SYNC_LAST_KIRIM value and passes it downstream.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncLastKirimFlowCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key is emitted as 0L rather than null.
        collector.emit(value[Prefs.KEY_SYNC_LAST_KIRIM] ?: 0L)
    }
}

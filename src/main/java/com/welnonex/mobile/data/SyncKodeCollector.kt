/*
 * Forwards the KEY_SYNC_KODE string from each Preferences snapshot to a non-null String collector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncKodeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    /**
     * Emits an empty string when the key is missing.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[Prefs.KEY_SYNC_KODE].orEmpty())
}

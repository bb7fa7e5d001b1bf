/*
 * Turns each Preferences snapshot into the KEY_SYNC_AUTO_TERIMA flag for a Boolean collector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SyncAutoTerimaCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * Emits false when the key is missing.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[Prefs.KEY_SYNC_AUTO_TERIMA] ?: false)
}

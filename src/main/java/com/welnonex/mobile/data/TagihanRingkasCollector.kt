/*
 * Forwards the KEY_TAGIHAN_RINGKAS value from each Preferences snapshot, unchanged, to a String?
 * collector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TagihanRingkasCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    /**
     * Unlike the sync code, an absent key stays null.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[Prefs.KEY_TAGIHAN_RINGKAS])
}

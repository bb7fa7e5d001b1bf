/*
 * Emits the KEY_TAGIHAN_NOTIFY boolean once per snapshot, and emits true while the key is absent.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TagihanNotifyFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.KEY_TAGIHAN_NOTIFY] ?: true)
    }
}

/*
 * Emits the KEY_OFFLINE_NOTIFY boolean once per snapshot, so downstream sees a new value on every
 * preferences change.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineNotifyFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * A stored false is forwarded unchanged; the fallback applies only while the key is absent.
     */
    override suspend fun emit(value: Preferences) {
        // Default true agar notifikasi offline aktif secara default.
        collector.emit(value[Prefs.KEY_OFFLINE_NOTIFY] ?: true)
    }
}

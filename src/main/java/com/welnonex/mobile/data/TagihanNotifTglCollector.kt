/*
 * Forwards the KEY_TAGIHAN_NOTIF_TGL string from each Preferences snapshot to a non-null String
 * collector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TagihanNotifTglCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    /**
     * Emits an empty string when the key is absent.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[Prefs.KEY_TAGIHAN_NOTIF_TGL].orEmpty())
}

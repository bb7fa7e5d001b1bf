package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Opsi terima otomatis saat sinkron (false jika belum diset).
class SyncAutoTerimaFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    /**
     * One value per upstream snapshot; errors thrown by source reach the caller of collect.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(SyncAutoTerimaCollector(collector))
}

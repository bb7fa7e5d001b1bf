package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Kode sinkron yang tersimpan (kosong jika belum diset).
class SyncKodeFlow(private val source: Flow<Preferences>) : Flow<String> {
    /**
     * Emits on every upstream snapshot, including ones where only other keys changed.
     */
    override suspend fun collect(collector: FlowCollector<String>) = source.collect(SyncKodeCollector(collector))
}

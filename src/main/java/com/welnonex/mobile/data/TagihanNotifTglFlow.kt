package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Tanggal notif tagihan yang tersimpan (kosong jika belum diset).
class TagihanNotifTglFlow(private val source: Flow<Preferences>) : Flow<String> {
    /**
     * One emission per upstream Preferences snapshot; unchanged repeats are not filtered out here.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(TagihanNotifTglCollector(collector))
}

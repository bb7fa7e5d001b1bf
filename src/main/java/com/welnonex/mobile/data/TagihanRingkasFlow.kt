package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Ringkasan tagihan terakhir yang tersimpan (null jika belum ada).
class TagihanRingkasFlow(private val source: Flow<Preferences>) : Flow<String?> {
    /**
     * Each Preferences snapshot from source yields exactly one value, even when only other keys
     * changed.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(TagihanRingkasCollector(collector))
}

/*
 * Turns each upstream Preferences value into a SaleRecord list through Prefs.parseSales, which is
 * handed "[]" when no sales text is stored.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SalesFlow(private val source: Flow<Preferences>, private val prefs: Prefs) : Flow<List<SaleRecord>> {
    override suspend fun collect(collector: FlowCollector<List<SaleRecord>>) {
        source.collect { collector.emit(prefs.parseSales(it[Prefs.KEY_SALES] ?: "[]")) }
    }
}

/*
 * Turns each Preferences snapshot into a voucher batch list by passing the stored string through
 * Prefs.parseVoucherBatches.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsVoucherBatchesCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<VoucherBatchEntry>>,
    private val prefs: Prefs
) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key falls back to "[]", so one parsed list is still emitted per snapshot.
        collector.emit(prefs.parseVoucherBatches(value[Prefs.KEY_VOUCHER_BATCHES] ?: "[]"))
    }
}

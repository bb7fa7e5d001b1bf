/*
 * Maps a Preferences flow to voucher batch lists by wrapping the downstream collector in
 * PrefsVoucherBatchesCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsVoucherBatchesFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val prefs: Prefs
) :
    kotlinx.coroutines.flow.Flow<List<VoucherBatchEntry>> {
    /**
     * Each call collects source again, with a new wrapper around that caller's collector.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<VoucherBatchEntry>>) {
        source.collect(PrefsVoucherBatchesCollector(collector, prefs))
    }
}

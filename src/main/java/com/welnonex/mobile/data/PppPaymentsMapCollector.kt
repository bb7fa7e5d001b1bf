package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PppPaymentsMapCollector<T>(
    private val collector: FlowCollector<List<PppPaymentRecord>>,
    private val prefs: Prefs
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A missing payments key is parsed as "[]"; values other than Preferences fail the cast.
        collector.emit(prefs.parsePppPayments((value as Preferences)[Prefs.KEY_PPP_PAYMENTS] ?: "[]"))
    }
}

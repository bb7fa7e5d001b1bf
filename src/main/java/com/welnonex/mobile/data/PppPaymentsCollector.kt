/*
 * Turns each Preferences snapshot into the parsed PPP payment list and hands it to the wrapped
 * collector, with Prefs doing the parsing.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PppPaymentsCollector(
    private val collector: FlowCollector<List<PppPaymentRecord>>,
    private val prefs: Prefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing payments key is parsed as "[]".
        collector.emit(prefs.parsePppPayments(value[Prefs.KEY_PPP_PAYMENTS] ?: "[]"))
    }
}

/*
 * Exposes payment records as a flow: every collect subscribes to the Preferences source and hands
 * each snapshot to PppPaymentsCollector together with prefs.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PppPaymentsFlow(
    private val source: Flow<Preferences>,
    private val prefs: Prefs
) : Flow<List<PppPaymentRecord>> {
    override suspend fun collect(collector: FlowCollector<List<PppPaymentRecord>>) {
        source.collect(PppPaymentsCollector(collector, prefs))
    }
}

/*
 * Exposes stored expenses as a flow: each collect subscribes to the Preferences source and routes
 * every snapshot through ExpensesCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ExpensesFlow(
    private val source: Flow<Preferences>,
    private val prefs: Prefs
) : Flow<List<ExpenseRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ExpenseRecord>>) {
        source.collect(ExpensesCollector(collector, prefs))
    }
}

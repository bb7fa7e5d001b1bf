/*
 * Turns each DataStore Preferences snapshot into a parsed expense list and emits it to the wrapped
 * collector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ExpensesCollector(
    private val collector: FlowCollector<List<ExpenseRecord>>,
    private val prefs: Prefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing expenses key falls back to "[]" before parsing.
        collector.emit(prefs.parseExpenses(value[Prefs.KEY_EXPENSES] ?: "[]"))
    }
}

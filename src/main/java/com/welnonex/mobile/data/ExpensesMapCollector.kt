package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ExpensesMapCollector<T>(
    private val collector: FlowCollector<List<ExpenseRecord>>,
    private val prefs: Prefs
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A missing expenses key falls back to "[]" instead of passing null to parseExpenses.
        collector.emit(prefs.parseExpenses((value as Preferences)[Prefs.KEY_EXPENSES] ?: "[]"))
    }
}

/*
 * Writes a toList() snapshot of AppState.expenses, returning silently when prefs is null.
 */
package com.welnonex.mobile.ui

// Persist pengeluaran
suspend fun addExpense() {
    val p = AppState.prefs ?: return
    p.saveExpenses(AppState.expenses.toList())
}

package com.welnonex.mobile.ui

/**
 * Persists a copy of the whole current expenses list, doing nothing without prefs.
 */
suspend fun removeExpense() {
  AppState.prefs?.saveExpenses(AppState.expenses.toList())
}

/*
 * Saves an empty expense list via prefs without changing AppState.expenses, and does nothing when
 * prefs is null.
 */
package com.welnonex.mobile.ui

suspend fun clearExpenses() {
    val p = AppState.prefs ?: return
    p.saveExpenses(emptyList())
}

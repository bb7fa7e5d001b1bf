/*
 * Persists a toList() snapshot of AppState.customers through prefs, returning silently when prefs
 * is null.
 */
package com.welnonex.mobile.ui

suspend fun addCustomer() {
    val p = AppState.prefs ?: return
    p.saveCustomers(AppState.customers.toList())
}

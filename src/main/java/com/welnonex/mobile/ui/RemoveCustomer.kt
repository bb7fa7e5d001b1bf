package com.welnonex.mobile.ui

/**
 * Persists a copy of the whole current customers list and removes nothing itself.
 */
suspend fun removeCustomer() {
  AppState.prefs?.saveCustomers(AppState.customers.toList())
}

/*
 * Turns each Preferences snapshot into a customer list by passing the stored string through
 * Prefs.parseCustomers.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsCustomersCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<CustomerPlace>>,
    private val prefs: Prefs
) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key falls back to "[]", so parsing still runs and one list is emitted per
        // snapshot.
        collector.emit(prefs.parseCustomers(value[Prefs.KEY_CUSTOMERS] ?: "[]"))
    }
}

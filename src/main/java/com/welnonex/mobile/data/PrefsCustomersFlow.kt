/*
 * Maps a Preferences flow to customer lists by wrapping the downstream collector in
 * PrefsCustomersCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsCustomersFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val prefs: Prefs
) :
    kotlinx.coroutines.flow.Flow<List<CustomerPlace>> {
    /**
     * Each call collects source again, with a new wrapper around that caller's collector.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<CustomerPlace>>) {
        source.collect(PrefsCustomersCollector(collector, prefs))
    }
}

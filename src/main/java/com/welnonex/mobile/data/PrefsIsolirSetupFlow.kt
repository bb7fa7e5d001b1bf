/*
 * Exposes the comma-separated setting as a flow of string sets by wrapping the downstream
 * collector in PrefsIsolirSetupCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsIsolirSetupFlow(private val source: kotlinx.coroutines.flow.Flow<Preferences>) :
    kotlinx.coroutines.flow.Flow<Set<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) {
        source.collect(PrefsIsolirSetupCollector(collector))
    }
}

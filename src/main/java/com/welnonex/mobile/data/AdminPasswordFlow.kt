/*
 * Turns a Preferences flow into a String flow: each collect wraps the downstream collector in
 * AdminPasswordFlowCollector, which maps every emission.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdminPasswordFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AdminPasswordFlowCollector(collector))
    }
}

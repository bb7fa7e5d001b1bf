/*
 * Exposes the active user as a Flow by collecting the Preferences source through
 * ActiveUserCollector, once per collect call.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveUserFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(ActiveUserCollector(collector))
}

/*
 * Maps every Preferences snapshot from source to an admin user string by handing the downstream
 * collector to AdminUserFlowCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdminUserFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(AdminUserFlowCollector(collector))
}

/*
 * Emits the stored KEY_UPDATE_LAST_VERSI string for each Preferences value from the source, giving
 * "" when the key is absent.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateLastVersionFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { collector.emit(it[Prefs.KEY_UPDATE_LAST_VERSI] ?: "") }
    }
}

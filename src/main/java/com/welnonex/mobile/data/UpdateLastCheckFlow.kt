/*
 * Emits the last-check value for each Preferences value from the source, falling back to 0L when
 * the key is absent.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateLastCheckFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect { collector.emit(it[Prefs.KEY_UPDATE_LAST_CHECK] ?: 0L) }
    }
}

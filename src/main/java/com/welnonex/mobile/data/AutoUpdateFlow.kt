/*
 * Emits the auto-update flag for each Preferences value the source emits, treating a missing key
 * as true.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoUpdateFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { collector.emit(it[Prefs.KEY_AUTO_UPDATE] ?: true) }
    }
}

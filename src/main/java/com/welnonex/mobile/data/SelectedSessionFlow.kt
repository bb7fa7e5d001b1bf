/*
 * Emits the KEY_SELECTED value for each upstream Preferences value, passing null on when nothing
 * is stored under that key.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedSessionFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect { collector.emit(it[Prefs.KEY_SELECTED]) }
    }
}

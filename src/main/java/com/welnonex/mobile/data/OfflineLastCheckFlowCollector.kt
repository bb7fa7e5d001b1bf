/*
 * Emits KEY_LAST_CHECK once per snapshot as a Long; the value is stored as text and parsed here.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineLastCheckFlowCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key or text that is not a whole number, such as "12a", both give 0.
        collector.emit(value[Prefs.KEY_LAST_CHECK]?.toLongOrNull() ?: 0L)
    }
}

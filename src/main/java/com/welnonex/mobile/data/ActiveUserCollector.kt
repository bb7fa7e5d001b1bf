/*
 * Unwraps each Preferences snapshot into the KEY_ACTIVE_USER value for a downstream String?
 * collector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveUserCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    /**
     * Emits null when the key is absent.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[Prefs.KEY_ACTIVE_USER])
}

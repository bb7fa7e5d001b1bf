/*
 * Maps a Preferences flow to IsolirTemplate values by wrapping the downstream collector in
 * PrefsIsolirTemplateCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsIsolirTemplateFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>
) :
    kotlinx.coroutines.flow.Flow<IsolirTemplate> {
    /**
     * Each call collects source again, emitting one template per snapshot.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<IsolirTemplate>) {
        source.collect(PrefsIsolirTemplateCollector(collector))
    }
}

/*
 * Presents stored users as a Flow of AppUser lists decoded from a Preferences source.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsersFlow(private val source: Flow<Preferences>, private val prefs: Prefs) : Flow<List<AppUser>> {
    /**
     * Each collect builds a fresh UsersCollector that parses through prefs.
     */
    override suspend fun collect(collector: FlowCollector<List<AppUser>>) =
        source.collect(UsersCollector(collector, prefs))
}

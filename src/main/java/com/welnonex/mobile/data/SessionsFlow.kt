/*
 * Turns each upstream Preferences value into a RouterSession list through Prefs.parseSessions,
 * which is handed "[]" when no sessions text is stored.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionsFlow(private val source: Flow<Preferences>, private val prefs: Prefs) : Flow<List<RouterSession>> {
    override suspend fun collect(collector: FlowCollector<List<RouterSession>>) {
        source.collect { collector.emit(prefs.parseSessions(it[Prefs.KEY_SESSIONS] ?: "[]")) }
    }
}

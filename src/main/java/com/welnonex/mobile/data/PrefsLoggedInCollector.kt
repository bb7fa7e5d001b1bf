/*
 * Emits the logged-in flag from each Preferences snapshot.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsLoggedInCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key counts as logged out.
        collector.emit(value[Prefs.KEY_LOGGED_IN] ?: false)
    }
}

/*
 * Decodes the KEY_USERS entry of each Preferences snapshot into a list of AppUser through
 * Prefs.parseUsers.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UsersCollector(
    private val collector: FlowCollector<List<AppUser>>,
    private val prefs: Prefs,
) : FlowCollector<Preferences> {
    /**
     * Passes "[]" to parseUsers instead of null when the key is missing.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(prefs.parseUsers(value[Prefs.KEY_USERS] ?: "[]"))
}

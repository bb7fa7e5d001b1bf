/*
 * Forwards one admin user string downstream for each Preferences snapshot, read from the JSON text
 * stored under KEY_ADMIN.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class AdminUserFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing entry parses as "{}" and yields DEFAULT_ADMIN_USER through optString;
        // unparsable text throws and falls back to the same default.
        val user = try {
            JSONObject(value[Prefs.KEY_ADMIN] ?: "{}").optString("user", Prefs.DEFAULT_ADMIN_USER)
        } catch (e: Exception) {
            Prefs.DEFAULT_ADMIN_USER
        }
        collector.emit(user)
    }
}

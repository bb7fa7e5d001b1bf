package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Emits the stored (encrypted) admin password, falling back to the
 * encrypted default password when it is missing or unreadable.
 */
class AdminPasswordFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val enc = try {
            // With no admin entry, "{}" parses and the default applies.
            val o = JSONObject(value[Prefs.KEY_ADMIN] ?: "{}")
            o.optString("password", SimpleCrypto.encrypt(Prefs.DEFAULT_ADMIN_PASSWORD))
        } catch (e: Exception) {
            SimpleCrypto.encrypt(Prefs.DEFAULT_ADMIN_PASSWORD)
        }
        collector.emit(enc)
    }
}

package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import org.json.JSONObject

class PrefsIsolirTemplateCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<IsolirTemplate>
) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to an empty template when the stored JSON is malformed
        val o = try { JSONObject(value[Prefs.KEY_ISOLIR_TPL] ?: "{}") } catch (e: Exception) { JSONObject() }
        // An absent key is parsed as "{}", so from() receives an empty object when nothing is
        // stored.
        collector.emit(IsolirTemplate.from(o))
    }
}

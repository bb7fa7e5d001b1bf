/*
 * Stores the isolir template JSON object as text, replacing any earlier template.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

internal fun MutablePreferences.saveIsolirTemplate(json: JSONObject) {
    this[Prefs.KEY_ISOLIR_TPL] = json.toString()
}

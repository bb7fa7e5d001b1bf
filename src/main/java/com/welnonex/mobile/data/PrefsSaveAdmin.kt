/*
 * Overwrites the stored admin entry with the JSON object's serialized text.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

internal fun MutablePreferences.saveAdmin(json: JSONObject) {
    this[Prefs.KEY_ADMIN] = json.toString()
}

/*
 * Stores the admin JSON object under its key as serialized text, replacing the old value.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

internal fun MutablePreferences.restoreAdmin(json: JSONObject) {
    this[Prefs.KEY_ADMIN] = json.toString()
}

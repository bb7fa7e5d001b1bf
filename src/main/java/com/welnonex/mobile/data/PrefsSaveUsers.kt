/*
 * Turns the JSON array into compact JSON text and stores it under KEY_USERS.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

suspend fun MutablePreferences.saveUsers(arr: JSONArray) {
    this[Prefs.KEY_USERS] = arr.toString()
}

/*
 * Saves the customer list as the JSON array's serialized text, replacing earlier data.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONArray

internal fun MutablePreferences.saveCustomers(arr: JSONArray) {
    this[Prefs.KEY_CUSTOMERS] = arr.toString()
}

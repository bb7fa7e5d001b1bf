/*
 * Serializes the JSONArray with toString and stores that text under Prefs.KEY_SALES.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

internal fun saveSalesEdit(prefs: MutablePreferences, arr: JSONArray) {
    prefs[Prefs.KEY_SALES] = arr.toString()
}

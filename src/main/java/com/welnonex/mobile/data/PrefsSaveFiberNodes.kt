/*
 * Stores the fiber node array as serialized JSON text under its key.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONArray

internal fun MutablePreferences.saveFiberNodes(arr: JSONArray) {
    this[Prefs.KEY_FIBER_NODES] = arr.toString()
}

/*
 * Stores the JSON array as one JSON string under KEY_VOUCHER_BATCHES, so readers must parse it
 * back.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

suspend fun MutablePreferences.saveVoucherBatches(arr: JSONArray) {
    this[Prefs.KEY_VOUCHER_BATCHES] = arr.toString()
}

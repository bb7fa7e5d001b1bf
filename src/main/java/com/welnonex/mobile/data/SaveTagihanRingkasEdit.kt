/*
 * Writes the json string unchanged to Prefs.KEY_TAGIHAN_RINGKAS, with no parsing.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTagihanRingkasEdit(prefs: MutablePreferences, json: String) {
    prefs[Prefs.KEY_TAGIHAN_RINGKAS] = json
}

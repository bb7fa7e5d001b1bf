/*
 * Stores the given string as is under KEY_TAGIHAN_NOTIF_TGL, overwriting the earlier value.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setTagihanNotifTanggal(tanggal: String) {
    this[Prefs.KEY_TAGIHAN_NOTIF_TGL] = tanggal
}

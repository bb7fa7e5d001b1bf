/*
 * Stores the offline names sorted and newline-joined, so equal sets always give identical text.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveKnownOffline(names: Set<String>) {
    this[Prefs.KEY_KNOWN_OFFLINE] = names.sorted().joinToString("\n")
}

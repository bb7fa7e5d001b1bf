/*
 * Removes the stored license entry from a preferences edit, leaving other keys untouched.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearLicense() {
    remove(Prefs.KEY_LICENSE)
}

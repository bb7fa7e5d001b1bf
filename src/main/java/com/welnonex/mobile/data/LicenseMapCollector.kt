package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LicenseMapCollector<T>(
    private val collector: FlowCollector<String?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Emits null when no license is stored; no default applies.
        collector.emit((value as Preferences)[Prefs.KEY_LICENSE])
    }
}

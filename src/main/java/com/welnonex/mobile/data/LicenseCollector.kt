/*
 * Maps each Preferences snapshot to the stored license string, emitting null when the key is
 * absent.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LicenseCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.KEY_LICENSE])
    }
}

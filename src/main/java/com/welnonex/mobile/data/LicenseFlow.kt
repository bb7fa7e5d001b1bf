/*
 * Wraps a Preferences flow so that collectors receive only the license value, one emission per
 * upstream snapshot, via LicenseCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LicenseFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(LicenseCollector(collector))
    }
}

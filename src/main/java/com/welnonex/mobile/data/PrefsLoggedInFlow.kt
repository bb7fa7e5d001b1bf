/*
 * Exposes the logged-in flag as a Boolean flow by wrapping the downstream collector in
 * PrefsLoggedInCollector.
 */
package com.welnonex.mobile.data

import androidx.datastore.preferences.core.Preferences

class PrefsLoggedInFlow(private val source: kotlinx.coroutines.flow.Flow<Preferences>) :
    kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect(PrefsLoggedInCollector(collector))
    }
}

/*
 * Reads five sync values from Prefs and writes each into its matching Compose state, suspending on
 * every read in turn.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** Muat ulang status sinkron dari Prefs ke state layar Pengaturan, di coroutine pemanggil ([scope] tidak dipakai). */
suspend fun muatUlangSync(
    scope: CoroutineScope,
    context: Context,
    syncKode: MutableState<String>,
    syncAutoTerima: MutableState<Boolean>,
    syncLastKirim: MutableState<Long>,
    syncLastTerima: MutableState<Long>,
    syncRingkas: MutableState<String>,
) {
    val p = Prefs(context)
    // Each first() waits for that flow's first emission, so the states fill one after another
    // rather than all at once.
    syncKode.value = p.syncKode.first()
    syncAutoTerima.value = p.syncAutoTerima.first()
    syncLastKirim.value = p.syncLastKirim.first()
    syncLastTerima.value = p.syncLastTerima.first()
    // A null summary is stored as an empty string.
    syncRingkas.value = p.syncRingkas.first().orEmpty()
}

/*
 * Moves one PPP secret into isolation on the router, then refreshes the shown list. The repository
 * message is always shown as a toast. Only on success is the isolation setup ensured and
 * loadPppSecrets run to refill the shared states.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope

internal suspend fun moveToIsolirAndReload(
    session: RouterSession,
    target: PppSecret,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    items: MutableState<List<PppSecret>>,
    prices: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    busy.value = true
    val (ok, msg) = WelnonexRepository.moveToIsolir(session, target.id, target.profile)
    // Busy is lowered right after the router call, before the toast and the reload.
    busy.value = false
    AppState.toast(msg)
    if (ok) {
        // Siapkan setup isolir; catatan yang tidak kosong ditampilkan sebagai toast.
        AppState.ensureIsolirSetup { note ->
            if (note.isNotBlank()) AppState.toast(note)
        }
        loadPppSecrets(scope, session, items, prices, error, loading)
    }
}

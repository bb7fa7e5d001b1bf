/*
 * Turns off pairing in SyncRepository before muatUlangSync reloads the sync UI state, so the
 * reload reads the changed values. It then calls SyncWorker.aturJadwal to set the worker schedule
 * again and toasts a confirmation.
 */
package com.welnonex.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.SyncRepository
import com.welnonex.mobile.work.SyncWorker

import kotlinx.coroutines.CoroutineScope

suspend fun matikanPairingAction(
    context: Context,
    scope: CoroutineScope,
    syncKode: MutableState<String>,
    syncAutoTerima: MutableState<Boolean>,
    syncLastKirim: MutableState<Long>,
    syncLastTerima: MutableState<Long>,
    syncRingkas: MutableState<String>,
) {
    SyncRepository.matikanPairing(context)
    muatUlangSync(scope, context, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas)
    SyncWorker.aturJadwal(context)
    AppState.toast("Pairing dimatikan.")
}

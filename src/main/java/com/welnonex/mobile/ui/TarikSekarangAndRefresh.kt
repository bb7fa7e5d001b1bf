/*
 * Runs the receive action through SyncRepository.tarikSekarang, then refreshes the sync state
 * holders via muatUlangSync, clears syncBusy and toasts the returned message.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.SyncRepository
import kotlinx.coroutines.CoroutineScope

suspend fun tarikSekarangAndRefresh(
    context: Context,
    scope: CoroutineScope,
    syncKode: MutableState<String>,
    syncAutoTerima: MutableState<Boolean>,
    syncLastKirim: MutableState<Long>,
    syncLastTerima: MutableState<Long>,
    syncRingkas: MutableState<String>,
    syncBusy: MutableState<Boolean>
) {
    // The success flag is discarded. Unlike connect, this path does not reschedule SyncWorker.
    val (_, pesan) = SyncRepository.tarikSekarang(context)
    muatUlangSync(scope, context, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas)
    syncBusy.value = false
    AppState.toast(pesan)
}

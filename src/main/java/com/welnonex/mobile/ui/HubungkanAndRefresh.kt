/*
 * Runs the connect action: passes the typed code to SyncRepository.hubungkan, hands the sync state
 * holders and scope to muatUlangSync, reschedules SyncWorker, clears syncBusy and toasts the
 * returned message.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.SyncRepository
import com.welnonex.mobile.work.SyncWorker
import kotlinx.coroutines.CoroutineScope

suspend fun hubungkanAndRefresh(
    context: Context,
    scope: CoroutineScope,
    kodeInput: MutableState<String>,
    syncKode: MutableState<String>,
    syncAutoTerima: MutableState<Boolean>,
    syncLastKirim: MutableState<Long>,
    syncLastTerima: MutableState<Long>,
    syncRingkas: MutableState<String>,
    syncBusy: MutableState<Boolean>
) {
    val (ok, pesan) = SyncRepository.hubungkan(context, kodeInput.value)
    muatUlangSync(scope, context, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas)
    SyncWorker.aturJadwal(context)
    syncBusy.value = false
    // The typed code is cleared only when ok is true, so a failed attempt leaves it in the field
    // for another try.
    if (ok) kodeInput.value = ""
    AppState.toast(pesan)
}

/*
 * Creates a new sync pairing code, then reloads the sync state holders, reschedules the background
 * sync worker and shows the pairing result as a toast.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.SyncRepository
import com.welnonex.mobile.work.SyncWorker
import kotlinx.coroutines.CoroutineScope

suspend fun buatKodePairingAndRefresh(
    context: Context,
    scope: CoroutineScope,
    syncKode: MutableState<String>,
    syncAutoTerima: MutableState<Boolean>,
    syncLastKirim: MutableState<Long>,
    syncLastTerima: MutableState<Long>,
    syncRingkas: MutableState<String>,
    syncBusy: MutableState<Boolean>,
) {
    // Only the message half of the returned pair is used.
    val (_, pesan) = SyncRepository.buatKodePairing(context)
    muatUlangSync(scope, context, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas)
    SyncWorker.aturJadwal(context)
    // The busy flag is cleared only after the reload and scheduling calls return.
    syncBusy.value = false; AppState.toast(pesan)
}

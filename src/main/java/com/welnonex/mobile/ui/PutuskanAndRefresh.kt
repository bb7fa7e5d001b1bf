/*
 * Runs the disconnect action: calls SyncRepository.putuskan, refreshes the sync state holders via
 * muatUlangSync and reschedules SyncWorker, like the connect action.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.SyncRepository
import com.welnonex.mobile.work.SyncWorker
import kotlinx.coroutines.CoroutineScope

suspend fun putuskanAndRefresh(
    context: Context,
    scope: CoroutineScope,
    syncKode: MutableState<String>,
    syncAutoTerima: MutableState<Boolean>,
    syncLastKirim: MutableState<Long>,
    syncLastTerima: MutableState<Long>,
    syncRingkas: MutableState<String>
) {
    SyncRepository.putuskan(context)
    muatUlangSync(scope, context, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas)
    SyncWorker.aturJadwal(context)
    // This message is fixed and is shown after every call, since nothing here reads a result from
    // putuskan. No busy flag is passed in or cleared.
    AppState.toast("Hubungan diputus.")
}

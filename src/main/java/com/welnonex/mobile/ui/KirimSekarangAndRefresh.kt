/*
 * Runs the send action through SyncRepository.kirimSekarang, then refreshes the sync state holders
 * via muatUlangSync, clears syncBusy and toasts the returned message.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.SyncRepository
import kotlinx.coroutines.CoroutineScope

suspend fun kirimSekarangAndRefresh(
    context: Context,
    scope: CoroutineScope,
    syncKode: MutableState<String>,
    syncAutoTerima: MutableState<Boolean>,
    syncLastKirim: MutableState<Long>,
    syncLastTerima: MutableState<Long>,
    syncRingkas: MutableState<String>,
    syncBusy: MutableState<Boolean>
) {
    // The success flag is discarded, so success and failure take the same path.
    val (_, pesan) = SyncRepository.kirimSekarang(context)
    muatUlangSync(scope, context, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas)
    syncBusy.value = false
    AppState.toast(pesan)
}

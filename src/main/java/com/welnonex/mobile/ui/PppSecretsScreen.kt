package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tandai PPP sudah lunas, lalu muat ulang daftar. */
private fun markPppPaid(secret: PppSecret, busy: MutableState<Boolean>, scope: kotlinx.coroutines.CoroutineScope,
                        session: RouterSession, items: MutableState<List<PppSecret>>,
                        prices: MutableState<Map<String, Int>>, error: MutableState<String>, loading: MutableState<Boolean>) {
    scope.launch {
        setBusy(busy, true)
        // Only the message half of the pair returned by tandaiPppLunas is used, so the toast
        // appears whether or not the call succeeded.
        val msg = AppState.tandaiPppLunas(secret).second
        setBusy(busy, false)
        AppState.toast(msg)
        // Reloads only after busy is cleared, so the list refresh runs with busy already false.
        load(scope, session, items, prices, error, loading)
    }
}

/*
 * Sends a billing day for one secret to the repository, toasts the returned message, then reloads
 * the list; since this is a suspend function, the reload starts only after the repository call
 * returns.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope

// Set/ganti tanggal penagihan; hari yang tidak valid menjadi 1.
internal suspend fun setPppSecretBillingDay(
    session: RouterSession,
    secret: PppSecret,
    dueDay: MutableState<String>,
    scope: CoroutineScope,
    items: MutableState<List<PppSecret>>,
    prices: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Only text that is not an integer falls back to 1, e.g. "" or "abc" gives 1 and "15" gives
    // 15; "0" or "40" pass through unchanged here; the secret's existing comment is also sent.
    val (_, pesan) = WelnonexRepository.setSecretBillingDay(
        session,
        secret.id,
        secret.comment,
        dueDay.value.toIntOrNull() ?: 1
    )
    AppState.toast(pesan)
    // The scope is not used here and is only handed on to the reload.
    loadPppSecrets(scope, session, items, prices, error, loading)
}

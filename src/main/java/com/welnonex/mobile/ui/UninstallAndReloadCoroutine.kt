package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.BillingAutomationStatus
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

/**
 * Removes billing automation, shows the repository's message whatever the outcome, then reloads
 * the status.
 */
suspend fun uninstallAndReload(
    session: RouterSession,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    status: MutableState<BillingAutomationStatus>,
    grace: MutableState<String>
) {
    // The success flag is ignored; only the message reaches the user.
    val (_, msg) = WelnonexRepository.uninstallBillingAutomation(session)
    AppState.toast(msg)
    loadBillingAutomation(scope, session, loading, status, grace)
}

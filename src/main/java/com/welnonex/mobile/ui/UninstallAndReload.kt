/*
 * Uninstalls billing automation for the session, toasts the returned message, then always calls
 * reload.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

suspend fun uninstallAndReload(
    session: RouterSession,
    reload: () -> Unit
) {
    // The success flag is discarded, so only the message reports the outcome.
    val (_, msg) = WelnonexRepository.uninstallBillingAutomation(session)
    AppState.toast(msg)
    reload()
}

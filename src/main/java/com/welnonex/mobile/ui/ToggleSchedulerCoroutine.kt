package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.BillingAutomationStatus
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

/**
 * Flips the router scheduler's disabled flag, reports the result, then reloads the automation
 * status; clears busy but never sets it.
 */
suspend fun toggleScheduler(
    session: RouterSession,
    status: MutableState<BillingAutomationStatus>,
    busy: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    grace: MutableState<String>
) {
    // Target state is the opposite of the currently loaded flag.
    val disable = !status.value.schedulerDisabled
    val ok = WelnonexRepository.setSchedulerDisabled(session, status.value.schedulerId, disable)
    busy.value = false
    // status still holds the state from before the toggle until the reload below
    AppState.toast(if (ok) "Jadwal ${if (status.value.schedulerDisabled) "diaktifkan" else "dimatikan"}" else "Gagal mengubah jadwal")
    // Reloads even when the change failed, so the screen reflects the router's actual state.
    loadBillingAutomation(scope, session, loading, status, grace)
}

package com.welnonex.mobile.ui

import com.welnonex.mobile.data.BillingAutomationStatus
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

/**
 * Flips the router scheduler's disabled flag, reports the result, then reloads the automation
 * status; clears busy but never sets it.
 */
suspend fun toggleScheduler(
    session: RouterSession,
    status: BillingAutomationStatus,
    busy: (Boolean) -> Unit,
    reload: () -> Unit
) {
    // Target state is the opposite of the currently loaded flag.
    val disable = !status.schedulerDisabled
    val ok = WelnonexRepository.setSchedulerDisabled(session, status.schedulerId, disable)
    busy(false)
    // status still holds the state from before the toggle until the reload below
    AppState.toast(if (ok) "Jadwal ${if (status.schedulerDisabled) "diaktifkan" else "dimatikan"}" else "Gagal mengubah jadwal")
    // Reloads even when the change failed, so the screen reflects the router's actual state.
    reload()
}

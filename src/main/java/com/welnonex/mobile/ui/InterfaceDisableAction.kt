package com.welnonex.mobile.ui

import com.welnonex.mobile.data.InterfaceEntry
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

// Toggles the interface: enables it when disabled, disables it otherwise.
internal fun interfaceDisableAction(
    session: RouterSession,
    entry: InterfaceEntry
): suspend () -> Unit = {
    WelnonexRepository.setInterfaceDisabled(session, entry.id, !entry.disabled)
}

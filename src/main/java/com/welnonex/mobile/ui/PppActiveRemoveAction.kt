/*
 * Returns a suspend lambda that removes the given active entry by its id, and only when the caller
 * invokes it.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppActive
import com.welnonex.mobile.data.RouterSession

internal fun pppActiveRemoveAction(
    session: RouterSession,
    active: PppActive
): suspend () -> Unit = {
    WelnonexRepository.removePppActive(session, active.id)
}

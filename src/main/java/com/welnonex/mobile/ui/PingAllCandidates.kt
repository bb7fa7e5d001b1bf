/*
 * Pings the trimmed host on each of the session's candidate ports in turn, publishing the results
 * gathered so far after every ping, then clears the busy flag.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

internal suspend fun pingAllCandidates(
    session: RouterSession,
    host: MutableState<String>,
    candidates: MutableState<List<Pair<Int, String>>>,
    busy: MutableState<Boolean>,
) {
    val out = mutableListOf<Pair<Int, String>>()
    session.portCandidates.forEach { p ->
        val (ok, msg) = WelnonexRepository.pingHost(host.value.trim(), p)
        out += (p to (if (ok) "OK - $msg" else "GAGAL - $msg"))
        // A copy is published so each update is a new list rather than the one still being
        // appended to.
        candidates.value = out.toList()
    }
    busy.value = false
}

package com.welnonex.mobile.ui

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

// Kirim secret PPP baru ke router; tanggal jatuh tempo 0 berarti tidak diisi.
suspend fun submitPppSecret(
    session: RouterSession,
    name: String,
    password: String,
    profile: String,
    service: String,
    comment: String,
    localAddress: String,
    remoteAddress: String,
    coordinates: String,
    dueDay: Int
) {
    // Password and name are trimmed, but profile and service are sent as chosen; a due day of 0 is
    // sent as null. Coordinates go into the comment as " <lat, lng>", as Edit PPP Secret writes them.
    val coordTag = if (coordinates.isNotBlank()) " <${coordinates.trim()}>" else ""
    val (ok, msg) = WelnonexRepository.addPppSecret(
        session, name.trim(), password.trim(), profile, service,
        comment.trim() + coordTag, localAddress.trim(), remoteAddress.trim(),
        dueDay.takeIf { it != 0 }
    )
    // The caller clears busy on success and on failure.
    AppState.toast(msg)
    // The screen is popped only after success, so the form stays filled for a retry.
    if (ok) AppState.pop()
}

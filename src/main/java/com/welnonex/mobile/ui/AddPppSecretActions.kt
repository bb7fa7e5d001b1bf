package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

// Kirim secret PPP baru ke router; tanggal jatuh tempo 0 berarti tidak diisi.
suspend fun submitPppSecret(
    session: RouterSession,
    name: MutableState<String>,
    password: MutableState<String>,
    profile: MutableState<String>,
    service: MutableState<String>,
    comment: MutableState<String>,
    localAddress: MutableState<String>,
    remoteAddress: MutableState<String>,
    dueDay: MutableState<Int>,
    busy: MutableState<Boolean>
) {
    // Password and name are trimmed, but profile and service are sent as chosen; a due day of 0 is
    // sent as null.
    val (ok, msg) = WelnonexRepository.addPppSecret(
        session, name.value.trim(), password.value.trim(), profile.value, service.value,
        comment.value.trim(), localAddress.value.trim(), remoteAddress.value.trim(),
        dueDay.value.takeIf { it != 0 }
    )
    // Busy is cleared on success and on failure before the toast is shown.
    busy.value = false
    AppState.toast(msg)
    // The screen is popped only after success, so the form stays filled for a retry.
    if (ok) AppState.pop()
}

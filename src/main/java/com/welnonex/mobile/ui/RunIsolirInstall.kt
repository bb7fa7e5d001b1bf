package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

suspend fun runIsolirInstall(
    session: RouterSession,
    busy: MutableState<Boolean>,
    bank: MutableState<String>,
    account: MutableState<String>,
    accountName: MutableState<String>,
    phone: MutableState<String>,
    info: MutableState<String>,
    messages: MutableState<List<String>>,
    status: MutableState<WelnonexRepository.IsolirSetupStatus>
) {
    // Busy is set before any router call so a second install cannot start meanwhile.
    setBusy(busy, true)
    try {
        val template = currentIsolirTemplate(bank, account, accountName, phone, info)
        val r = WelnonexRepository.installIsolirSetup(session, template)
        setMessages(messages, r.messages)
        setStatus(status, r.status)
        // A returned result with ok false still updates messages and status; only an exception
        // skips them.
        AppState.toast(if (r.ok) "Rangkaian isolir terpasang di router" else "Sebagian langkah gagal — lihat detail di bawah")
    } catch (e: Exception) {
        AppState.toast(e.message ?: "Gagal memasang isolir")
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag is always cleared.
        setBusy(busy, false)
    }
}

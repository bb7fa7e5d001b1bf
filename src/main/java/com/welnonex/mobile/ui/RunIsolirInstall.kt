/*
 * Runs the router isolir install for a session and template, passing the repository's messages and
 * status back through caller-supplied setters and announcing the outcome with a toast.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.IsolirTemplate
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CancellationException

suspend fun runIsolirInstall(
    session: RouterSession,
    template: IsolirTemplate,
    setBusy: (Boolean) -> Unit,
    setMessages: (List<String>) -> Unit,
    setStatus: (WelnonexRepository.IsolirSetupStatus) -> Unit
) {
    setBusy(true)
    try {
        val r = WelnonexRepository.installIsolirSetup(session, template)
        setMessages(r.messages)
        setStatus(r.status)
        AppState.toast(if (r.ok) "Rangkaian isolir terpasang di router" else "Sebagian langkah gagal — lihat detail di bawah")
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failed
        // install; the finally block still clears the busy flag.
        throw e
    } catch (e: Exception) {
        AppState.toast(e.message ?: "Gagal memasang isolir")
    } finally {
        setBusy(false)
    }
}

package com.welnonex.mobile.ui

import com.welnonex.mobile.data.WelnonexRepository
import kotlinx.coroutines.flow.first

/**
 * Pasang rangkaian isolir di router aktif sekali per sesi.
 * Ditandai terpasang SETELAH push selesai (bahkan bila sebagian message "Gagal…").
 * Best-effort: kegagalan diabaikan.
 */
suspend fun ensureIsolirSetup(onDone: (String) -> Unit) {
    val p = AppState.prefs ?: return
    val s = AppState.selected ?: return
    // An unreadable set counts as nothing installed, so setup is retried instead of skipped.
    val done = runCatching { p.isolirSetupSessions.first() }.getOrDefault(emptySet())
    if (s.id in done) return
    try {
        val r = WelnonexRepository.installIsolirSetup(s, AppState.isolirTemplate)
        // Marked before checking messages, so partial failures are not retried this session; a
        // thrown exception skips marking.
        p.markIsolirSetupDone(s.id)
        // Only messages starting with "Gagal" are reported.
        val failed = r.messages.filter { it.startsWith("Gagal") }
        onDone(
            if (failed.isEmpty()) "Rangkaian isolir dipasang di router"
            else failed.joinToString("; ")
        )
    } catch (e: Exception) {
    }
}

package com.welnonex.mobile.data

import com.welnonex.mobile.api.RouterOsApi
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Manages a single reusable, authenticated RouterOS API connection bound to the
 * "active router". Access is serialized through [ensure] and [ensureBackground].
 *
 * Robustness features:
 *  - Auto-reconnect when the connection went stale (router closed it / Wi-Fi hiccup).
 *  - Auto port discovery: tries the port remembered for this host+user first, then the
 *    session's port candidates, and remembers which one worked (per host+user).
 */
class ApiClient {

    private var api: RouterOsApi? = null
    private var boundId: String? = null
    private val connectMutex = Mutex()

    /** When the connection was last obtained through [ensure]. */
    private var lastEnsureAt = 0L

    /** When the user last requested a connection; guarded by [activityLock]. */
    private var lastUserActivityAt = 0L
    private val activityLock = Any()

    /** The port that actually accepted a connection (may differ from the configured one). */
    var lastResolvedPort: Int? = null
        private set

    /** Returns a connection for [session], connecting/reusing as needed. */
    suspend fun ensure(session: RouterSession): RouterOsApi = connectMutex.withLock {
        // This is stamped before connecting, so the background cooldown counts from when the
        // request began.
        synchronized(activityLock) { lastUserActivityAt = System.currentTimeMillis() }
        // Probe cheaply ONLY if the connection has been idle a while; after an
        // idle gap the router's API may have timed out / Wi-Fi may have hiccupped.
        // Active use skips the probe so commands are not slowed down.
        val probeIfIdle = System.currentTimeMillis() - lastEnsureAt > IDLE_PROBE_AFTER_MS
        val result = ensureLocked(session, probeIfIdle)
        // This is reached only on success. For example, a gap of 25 s since then exceeds 20 s, so
        // the next ensure probes first.
        lastEnsureAt = System.currentTimeMillis()
        result
    }

    /**
     * Background connection attempt: returns null if the user was active within [cooldownMs],
     * or if the connection could not be obtained within [slotMs].
     */
    suspend fun ensureBackground(
        session: RouterSession,
        cooldownMs: Long = 15_000L,
        slotMs: Long = 3_000L
    ): RouterOsApi? {
        synchronized(activityLock) {
            if (System.currentTimeMillis() - lastUserActivityAt < cooldownMs) return null
        }
        // The slot also covers waiting for the mutex. If a user request holds the lock longer than
        // slotMs, the background call gives up and returns null.
        return withTimeoutOrNull(slotMs) {
            connectMutex.withLock { ensureLocked(session) }
        }
    }

    /** Must be called while holding [connectMutex]. */
    private suspend fun ensureLocked(session: RouterSession, probeIfIdle: Boolean = false): RouterOsApi {
        val current = api
        if (current != null && boundId == session.id && current.isConnected) {
            if (probeIfIdle) {
                if (isAlive(current)) return current
                current.close()
            } else {
                return current
            }
        }
        // Not reusable -> drain & close, then (re)connect, discovering a working port.
        current?.let {
            val deadline = 2000
            var waited = 0
            // Closing waits at most 2000 ms, polling every 50 ms, for in-flight commands to
            // finish, then closes regardless.
            while (!it.isIdle() && waited < deadline) { delay(50); waited += 50 }
            it.close()
        }
        lastResolvedPort = null
        val remembered = resolvedPortCache[cacheKey(session)]
        val candidates = buildList {
            // The remembered port goes first, and distinct() keeps only its first occurrence, so
            // it is never tried twice.
            if (remembered != null && remembered > 0) add(remembered)
            addAll(session.portCandidates)
        }.distinct()

        var lastError: String? = null
        for ((idx, port) in candidates.withIndex()) {
            // The first candidate, the remembered port when there is one, gets a 6000 ms connect
            // timeout. Later fallbacks get 2500 ms each so that a full scan stays short.
            val fresh = RouterOsApi(session.effectiveHost, session.user, SimpleCrypto.decrypt(session.password), port, if (idx == 0) 6000 else 2500)
            val ok = fresh.connect()
            if (ok) {
                api = fresh
                boundId = session.id
                resolvedPortCache[cacheKey(session)] = port
                // This stays null when the configured port worked, so a non-null value means a
                // different port was found.
                lastResolvedPort = port.takeIf { p -> p != session.effectivePort }
                return fresh
            }
            // Remember service error if any, but keep trying other ports.
            if (fresh.lastError != null) lastError = fresh.lastError
            fresh.close()
        }
        // All candidate ports failed.
        throw IOException(
            "Gagal koneksi ke ${session.name} (${session.effectiveHost}). " +
                "Port dicoba: ${candidates.joinToString(", ")} — semua tidak berhasil. " +
                "Penyebab terakhir: ${lastError ?: "timeout"}. " +
                "Periksa: (1) HP harus di jaringan yang sama dengan router (WiFi/VPN), " +
                "(2) service API aktif di IP > Services > api, (3) username/password benar."
        )
    }

    /** Tear down the current connection (e.g. when switching/deleting the router). */
    fun disconnect() {
        api?.close(); api = null; boundId = null
        // Resetting to 0 lets background attempts run at once, without waiting out the cooldown.
        synchronized(activityLock) { lastUserActivityAt = 0L }
    }

    /** Allow a fresh port discovery for the active router. */
    fun clearResolvedPort() { lastResolvedPort = null }

    /**
     * Sessions with the same host and user share one remembered port.
     */
    private fun cacheKey(session: RouterSession) = "${session.effectiveHost}|${session.user}"

    private suspend fun isAlive(target: RouterOsApi): Boolean {
        return try {
            target.setReadTimeout(PROBE_TIMEOUT_MS)
            target.comm("/system/identity/print", listOf(".proplist" to "name")).done
        } catch (_: Exception) { false } finally {
            // The 10 s command timeout is restored even when the probe throws.
            target.setReadTimeout(COMMAND_TIMEOUT_MS)
        }
    }

    companion object {
        private const val PROBE_TIMEOUT_MS = 3000
        private const val COMMAND_TIMEOUT_MS = 10000
        /** Probe the API only if it was idle longer than this before the next request. */
        private const val IDLE_PROBE_AFTER_MS = 20_000L
        // Remember which port worked per host+user.
        private val resolvedPortCache = HashMap<String, Int>()
    }
}

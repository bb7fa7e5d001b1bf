package com.welnonex.mobile.data

import com.welnonex.mobile.api.RouterOsApi
import java.net.InetSocketAddress
import java.net.Socket

/** Diagnosa bertahap: data session, TCP per port, login API, lalu baca identity router. */
internal suspend fun deepCheck(session: RouterSession): List<WelnonexRepository.DiagStep> {
    val out = mutableListOf<WelnonexRepository.DiagStep>()
    val host = session.effectiveHost
    // If decryption fails the password is empty and the diagnosis still runs.
    val pw = runCatching { SimpleCrypto.decrypt(session.password) }.getOrDefault("")
    // Only the length and surrounding-whitespace warning are reported, never the password itself.
    val pwNote = "${pw.length} karakter" +
        if (pw.isNotEmpty() && pw != pw.trim()) " — PERHATIAN: ada spasi di awal/akhir password!" else ""
    out.add(WelnonexRepository.DiagStep(
        "Data session", true, "host=$host • user='${session.user}' • password: $pwNote"))

    // After the loop breaks, lastPort is the port whose login succeeded.
    var lastPort = 0
    var connectedApi: RouterOsApi? = null
    for (port in session.portCandidates) {
        lastPort = port
        val tcpErr = try {
            Socket().use { it.connect(InetSocketAddress(host, port), 5000) }
            null
        } catch (e: Exception) { e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName }
        if (tcpErr != null) {
            out.add(WelnonexRepository.DiagStep("Port $port: TCP", false, "tidak bisa konek TCP — $tcpErr")); continue
        }
        out.add(WelnonexRepository.DiagStep("Port $port: TCP", true, "port terbuka, jaringan HP → router OK"))
        val api = RouterOsApi(host, session.user, pw, port, 8000)
        // The first port that logs in wins; a rejected connection is closed before the next port.
        if (api.connect()) { connectedApi = api; break }
        val lastError = api.lastError?.takeIf { it.isNotBlank() } ?: "login ditolak router"
        out.add(WelnonexRepository.DiagStep("Port $port: login API", false, lastError)); api.close()
    }
    val api = connectedApi
    // If no port logged in, only the session, TCP and login steps are returned.
    if (api == null) return out
    out.add(WelnonexRepository.DiagStep("Port $lastPort: login API", true, "user & password diterima router"))
    val id = api.comm("/system/identity/print")
    val name = id.rows.firstOrNull()?.get("name").orEmpty()
    // Passes only with no trap and a non-empty identity name.
    out.add(WelnonexRepository.DiagStep("Port $lastPort: baca identity", id.traps.firstOrNull() == null && name.isNotEmpty(),
        id.traps.firstOrNull() ?: "identity router = '$name'"))
    api.close()
    return out
}

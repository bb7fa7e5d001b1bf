package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosCommand
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.util.Formatters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object WelnonexRepository {

    const val ISOLIR_PROFILE_NAME = "profile-isolir"

    private val client = ApiClient()

    private val BILLING_SCRIPT_NAME = "Auto-Isolir-Billing"

    fun disconnect() = client.disconnect()

    internal suspend fun api(session: RouterSession): RouterOsApi = client.ensure(session)

    /** Port router yang terpakai login terakhir, lalu dibersihkan. */
    fun consumeResolvedPort(): Int? {
        // Reads and clears in one step, so a second call returns null until another login sets the
        // port.
        val p = client.lastResolvedPort
        client.clearResolvedPort()
        return p
    }

    // ── connect / identify ───────────────────────────────────────────────────
    suspend fun connectAndIdentify(session: RouterSession): Pair<Boolean, String> = try {
        val api = client.ensure(session)
        val name = api.comm("/system/identity/print").rows.firstOrNull()?.get("name") ?: ""
        val version = api.comm("/system/resource/print").rows.firstOrNull()?.get("version") ?: ""
        // Prefers the identity name and falls back to the version. Success is reported even if
        // both are empty.
        Pair(true, name.ifEmpty { version })
    } catch (e: Exception) {
        // Any failure, including one from the prints after login, closes the shared connection
        // before reporting.
        client.disconnect()
        Pair(false, e.message?.takeIf { it.isNotBlank() } ?: "Gagal koneksi (tanpa keterangan)")
    }

    /**
     * Diagnosa mendalam bertahap untuk halaman test koneksi. Tiap langkah
     * terverifikasi; langkah login mencoba IP+port dengan kredensial asli, jadi bila gagal
     * user tahu port/IP yang tembus. Tiap langkah dibatasi 8 detik → tak menggantung.
     */
    suspend fun deepCheck(session: RouterSession): List<DiagStep> = withContext(Dispatchers.IO) {
        val steps = mutableListOf<DiagStep>()
        val host = session.host.trim()

        // 1. Jangkauan TCP (sebelum login) — dibatasi 8 dtk.
        val tcp = withTimeoutOrNull(8_000) { RouterOsApi(host, session.port).reachable() } ?: false
        steps.add(DiagStep("Jangkauan jaringan (${host}:${session.port})", tcp,
            if (tcp) "Port API terjangkau dari HP" else "Port API tidak terjangkau — cek IP, port, & firewall"))
        if (!tcp) return@withContext steps

        // 2. Login dengan kredensial asli (IP+port tembus) — dibatasi 8 dtk.
        var probe: RouterOsApi? = null
        // Logs in on a separate RouterOsApi instead of the shared client. The connection is kept
        // only on success and closed on a failed login.
        val loggedIn = withTimeoutOrNull(8_000) {
            val a = RouterOsApi(host, session.port); val ok = a.login(session.user, PasswordCrypto.decrypt(session.password))
            if (ok) probe = a else a.disconnect(); ok
        } ?: false
        steps.add(DiagStep("Login RouterOS (user ${session.user})", loggedIn,
            if (loggedIn) "Login API berhasil" else "Login GAGAL — cek user/password atau izin API"))
        if (!loggedIn) return@withContext steps
        // probe is assigned whenever loggedIn is true, so it is non-null here.
        val api = probe!!

        // Errors and timeouts both give an empty version. The step is marked failed, but the
        // checks go on.
        val res = withTimeoutOrNull(8_000) { runCatching { api.comm("/system/resource/print").rows.firstOrNull() } }?.getOrNull()
        val version = res?.get("version") ?: ""
        steps.add(DiagStep("Versi RouterOS", version.isNotEmpty(),
            if (version.isNotEmpty()) version else "Tidak terbaca (izin terbatas?)"))

        // 3. Group RouterOS (policy read/write/policy/test/winbox/api/reboot).
        val group = withTimeoutOrNull(8_000) {
            // Reads the policy of the group named "read". An error, timeout or missing row shows
            // as not readable.
            runCatching { api.comm("/user/group/print", listOf("?name" to "read")).rows.firstOrNull()?.get("policy") ?: "" }
        }?.getOrNull() ?: ""
        val policy = group.ifEmpty { "tidak terbaca" }
        steps.add(DiagStep("Group RouterOS (policy yang dibutuhkan)", group.isNotEmpty(),
            "Butuh: read, write, policy, test, winbox, api, reboot\nTerdeteksi: $policy"))

        steps.add(commandCheck(api, "Akses sistem (/system/identity)", "/system/identity/print"))
        steps.add(commandCheck(api, "Hotspot aktif (/ip/hotspot/active)", "/ip/hotspot/active/print", listOf("count-only" to "")))
        steps.add(commandCheck(api, "Interface (/interface)", "/interface/print", listOf("count-only" to "")))
        steps.add(commandCheck(api, "Script (/system/script)", "/system/script/print", listOf("count-only" to "")))
        steps.add(commandCheck(api, "Log (/log)", "/log/print", listOf("count-only" to "")))
        steps.add(commandCheck(api, "PPP aktif (/ppp/active)", "/ppp/active/print", listOf("count-only" to "")))
        // Errors while closing are ignored, so the collected steps are always returned.
        try { api.disconnect() } catch (_: Exception) {}
        steps
    }

    /** Jalankan satu command print terbatas 8 detik; ok = tidak error/timeout. */
    private suspend fun commandCheck(api: RouterOsApi, label: String, cmd: String,
                                     words: List<Pair<String, String>> = emptyList()): DiagStep {
        val pair = withTimeoutOrNull(8_000) {
            // The command's reply is discarded. Only whether it threw matters.
            runCatching { api.comm(cmd, words); "" }.fold({ Pair(true, "OK") }, { Pair(false, it.message ?: "gagal") })
        }
        // null comes only from the timeout, which is reported apart from command errors.
        return if (pair == null) DiagStep(label, false, "Tidak direspons (timeout)")
        else DiagStep(label, pair.first, if (pair.first) "OK" else pair.second)
    }

    // ── DASHBOARD (1 roundtrip /batch) ───────────────────────────────────────
    // Header dashboard + hotlist + mini-panel PPP dalam SATU commBatch (satu roundtrip).
    // PPP: gunakan count-only utk stat ringkas; full print list hanya bila includeOffline.
    suspend fun dashboardBundle(session: RouterSession, includeOffline: Boolean = true, includeLog: Boolean = true): DashboardBundle {
        // Tambah command ke batch, kembalikan indeks hasilnya.
        fun add(cmds: ArrayList<RosCommand>, c: RosCommand): Int { cmds.add(c); return cmds.size - 1 }

        val api = client.ensure(session)
        // Capacity 15 fits the largest batch: 13 commands always or with the log, plus 2 full PPP
        // prints when includeOffline is set.
        val cmds = ArrayList<RosCommand>(15)
        val iClock = add(cmds, RosCommand("/system/clock/print", listOf(".proplist" to "date,time")))
        val iRes = add(cmds, RosCommand("/system/resource/print", listOf(".proplist" to "uptime,board-name,version,cpu-load,free-memory,free-hdd-space")))
        val iRb = add(cmds, RosCommand("/system/routerboard/print", listOf(".proplist" to "model")))
        val iId = add(cmds, RosCommand("/system/identity/print", listOf(".proplist" to "name")))
        val iHsActive = add(cmds, RosCommand("/ip/hotspot/active/print", listOf("count-only" to "")))
        val iHsUser = add(cmds, RosCommand("/ip/hotspot/user/print", listOf("count-only" to "")))
        val iLog = if (includeLog) add(cmds, RosCommand("/log/print", listOf("?topics" to "hotspot,info,debug", ".proplist" to ".id,time,topics,message"))) else -1
        val iHsScript = add(cmds, RosCommand("/system/script/print", listOf("?comment" to "welnonex", "?owner" to currentOwnerId(), ".proplist" to "name,source")))
        val iPppScript = add(cmds, RosCommand("/system/script/print", listOf("?comment" to "welnonex-ppp", "?owner" to currentOwnerId(), ".proplist" to "name,source")))
        // PPP: hanya count-only di dashboard utama
        val iPppSecretCount = add(cmds, RosCommand("/ppp/secret/print", listOf("count-only" to "")))
        val iPppActiveCount = add(cmds, RosCommand("/ppp/active/print", listOf("count-only" to "")))
        val iPppProfileCount = add(cmds, RosCommand("/ppp/profile/print", listOf("count-only" to "")))
        val iIface = add(cmds, RosCommand("/interface/print", listOf(".proplist" to "name")))
        // Full PPP print — opsional (includeOffline)
        var iPppActiveFull = -1; var iPppSecretFull = -1
        if (includeOffline) {
            iPppActiveFull = add(cmds, RosCommand("/ppp/active/print", listOf(".proplist" to ".id,name,address,uptime,caller-id,service")))
            iPppSecretFull = add(cmds, RosCommand("/ppp/secret/print", listOf(".proplist" to ".id,name,password,profile,service,local-address,remote-address,comment,disabled")))
        }

        // Results come back in the same order as cmds, so each index captured by add() selects its
        // command's reply. Indexes left at -1 were never sent and must not be read.
        val r = api.commBatch(cmds)
        val clock = r[iClock].first ?: emptyMap(); val res = r[iRes].first ?: emptyMap()
        val rb = r[iRb].first ?: emptyMap(); val id = r[iId].first
        val info = DashboardInfo(id?.get("name") ?: "", clock["date"] ?: "", clock["time"] ?: "",
            res["uptime"] ?: "", res["board-name"] ?: "", rb["model"] ?: "",
            res["version"] ?: "", res["cpu-load"] ?: "",
            Formatters.formatBytes((res["free-memory"] ?: "0").toLong()),
            Formatters.formatBytes((res["free-hdd-space"] ?: "0").toLong()),
            r[iHsActive].ret ?: "0", r[iHsUser].ret ?: "0")
        // Keeps the last six log rows of the reply, with the final row first. Without the log
        // command, the list is empty.
        val logs = if (iLog >= 0) r[iLog].rows.asReversed().take(6).map { LogEntry.from(it) } else emptyList()
        val income = incomeFromRows(r[iHsScript].rows, r[iPppScript].rows)

        // Count-only PPP
        val pppCounts = PppCounts(
            r[iPppSecretCount].ret?.toIntOrNull() ?: 0,
            r[iPppActiveCount].ret?.toIntOrNull() ?: 0,
            r[iPppProfileCount].ret?.toIntOrNull() ?: 0
        )
        val ifaces = r[iIface].rows.mapNotNull { it["name"] }

        // Full PPP (hanya jika diminta)
        var isolirCount = 0
        var pppOfflineSecrets = emptyList<PppSecret>()
        // Both full PPP prints are added together, so this only runs when includeOffline was set.
        // Otherwise isolirCount stays 0 and the offline list stays empty.
        if (iPppActiveFull >= 0 && iPppSecretFull >= 0) {
            val activeNames = r[iPppActiveFull].rows.mapNotNull { it["name"] }.toSet()
            val allSecrets = r[iPppSecretFull].rows.map { PppSecret.from(it) }
            // A secret counts as isolated if either its profile or its comment contains the word,
            // in any letter case.
            isolirCount = allSecrets.filter { it.profile.contains("isolir", ignoreCase = true) || it.comment.contains("ISOLIR", ignoreCase = true) }.size
            // Offline means enabled and not listed in /ppp/active by name. Disabled secrets are
            // left out even when they are not connected.
            pppOfflineSecrets = allSecrets.filter { it.name !in activeNames && !it.disabled }
        }

        return DashboardBundle(info, logs, income, pppCounts, ifaces, isolirCount, pppOfflineSecrets)
    }

}

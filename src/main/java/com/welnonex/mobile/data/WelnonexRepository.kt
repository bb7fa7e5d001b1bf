/*
 * Wraps the RouterOS API calls of a hotspot and PPP management app and turns router rows into app
 * data classes or (ok, message) results. Most methods get a connected RouterOsApi from the one
 * shared ApiClient through ensure(session). They then send print, add, set or remove commands, or
 * several prints in one commBatch whose replies come back in command order. Router-side state
 * lives in text the router stores: comment tags on users and secrets, and sales kept as
 * /system/script entries. The generated RouterOS scripts write and read those same formats, so the
 * builders and parsers must change together.
 */
package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosCommand
import com.welnonex.mobile.api.RosResponse
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.util.Formatters
import com.welnonex.mobile.util.IsolirTemplateBuilder
import com.welnonex.mobile.util.RemoteIp
import com.welnonex.mobile.util.RemoteIpHint
import com.welnonex.mobile.util.RosDate
import com.welnonex.mobile.util.TagSecret
import com.welnonex.mobile.util.VoucherBatch
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A single shared instance, so every caller goes through the same client field; apart from
 * constants, the only state held here is that client.
 */
object WelnonexRepository {

    /**
     * The preferred PPP profile for isolation. resolveIsolirProfile picks it first when it exists,
     * and installIsolirSetup creates a profile with this name when no isolir-like profile is
     * found.
     */
    const val ISOLIR_PROFILE_NAME = "profile-isolir"

    /**
     * Methods that talk to the router get their RouterOsApi from ensure(session) on this client.
     * The exceptions are deepCheck, which opens its own connections, and pppOfflineSnapshot, which
     * uses ensureBackground.
     */
    private val client = ApiClient()

    /**
     * One value serves as the script name, the scheduler name and the scheduler's on-event, and
     * the scheduler runs the script by that name. Status, run and uninstall all look items up by
     * this value, so anything installed under a different name is not found.
     */
    private val BILLING_SCRIPT_NAME = "Auto-Isolir-Billing"

    /**
     * Closes the shared connection; connectAndIdentify also calls this after a failed attempt.
     */
    fun disconnect() = client.disconnect()

    /**
     * Gives other code in the module the same ensured connection these methods use.
     */
    internal suspend fun api(session: RouterSession): RouterOsApi = client.ensure(session)

    /** Port router yang terpakai login terakhir, lalu dibersihkan. */
    fun consumeResolvedPort(): Int? {
        // The port is read before it is cleared, so only the first caller after a login gets it.
        val p = client.lastResolvedPort
        client.clearResolvedPort()
        return p
    }

    // ── connect / identify ───────────────────────────────────────────────────
    suspend fun connectAndIdentify(session: RouterSession): Pair<Boolean, String> = try {
        val api = client.ensure(session)
        // The identity name is preferred. With no identity row or an empty name, the version
        // string is returned instead, and when both are empty the result is (true, "").
        val name = api.comm("/system/identity/print").rows.firstOrNull()?.get("name") ?: ""
        val version = api.comm("/system/resource/print").rows.firstOrNull()?.get("version") ?: ""
        Pair(true, name.ifEmpty { version })
    } catch (e: Exception) {
        // Any exception, including one thrown inside ensure, drops the shared connection. The
        // exception message is reported, or a fixed text when the message is blank.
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
        val host = session.effectiveHost
        // The stored password is decrypted locally so the probe logs in with the real credentials.
        // If decryption throws, an empty password is used and the note shows 0 characters.
        val pw = runCatching { SimpleCrypto.decrypt(session.password) }.getOrDefault("")
        // Only the length is shown. A password that differs from its trimmed form also gets the
        // space warning, e.g. " abc" gives "4 karakter — PERHATIAN: ...".
        val pwNote = "${pw.length} karakter" +
            if (pw.isNotEmpty() && pw != pw.trim()) " — PERHATIAN: ada spasi di awal/akhir password!" else ""
        steps.add(DiagStep("Data session", true, "host=$host • user='${session.user}' • password: $pwNote"))

        // 1 + 2. Per port kandidat: jangkauan TCP (sebelum login), lalu login dengan kredensial asli.
        // After the loop breaks, lastPort is the port whose login succeeded.
        var lastPort = 0
        var probe: RouterOsApi? = null
        // Ports are tried in session.portCandidates order. Each tried port adds a reachability
        // step, and a reachable port whose login fails adds a failed login step, so the result
        // shows every port that was tried.
        for (port in session.portCandidates) {
            lastPort = port
            val tcpErr = try {
                // A plain TCP connect with a 5000 ms timeout tests reachability before any API
                // login; use closes the socket right away.
                Socket().use { it.connect(InetSocketAddress(host, port), 5000) }
                null
            } catch (e: Exception) { e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName }
            steps.add(DiagStep("Jangkauan jaringan (${host}:${port})", tcpErr == null,
                if (tcpErr == null) "Port API terjangkau dari HP" else "Port API tidak terjangkau — cek IP, port, & firewall ($tcpErr)"))
            if (tcpErr != null) continue
            // Logs in on a separate RouterOsApi instead of the shared client. The first port that
            // logs in wins; a rejected connection is closed before the next port.
            val a = RouterOsApi(host, session.user, pw, port, 8000)
            // The connection that logged in is kept in probe for the remaining checks, and the
            // loop stops so later ports are not tried.
            if (a.connect()) { probe = a; break }
            steps.add(DiagStep("Login RouterOS (user ${session.user}, port $port)", false,
                "Login GAGAL — " + (a.lastError?.takeIf { it.isNotBlank() } ?: "cek user/password atau izin API"))); a.close()
        }
        // If no port both connects and logs in, the diagnosis ends here and returns the
        // reachability and login steps gathered so far.
        val api = probe ?: return@withContext steps
        steps.add(DiagStep("Login RouterOS (user ${session.user}, port $lastPort)", true, "Login API berhasil"))

        // Each later read runs inside an 8-second withTimeoutOrNull and a runCatching. A timeout
        // and an error both leave res null, so the version step shows as failed.
        val res = withTimeoutOrNull(8_000) { runCatching { api.comm("/system/resource/print").rows.firstOrNull() } }?.getOrNull()
        val version = res?.get("version") ?: ""
        steps.add(DiagStep("Versi RouterOS", version.isNotEmpty(),
            if (version.isNotEmpty()) version else "Tidak terbaca (izin terbatas?)"))

        // 3. Group RouterOS (policy read/write/policy/test/winbox/api/reboot).
        val group = withTimeoutOrNull(8_000) {
            // Reads the policy of the logged-in user's group. An error, timeout or missing row
            // shows as not readable.
            runCatching {
                // The group comes from the logged-in user's own row. A missing row gives an empty
                // group name, which is then passed to the group query as is.
                val userGroup = api.comm("/user/print", listOf("?name" to session.user)).rows.firstOrNull()?.get("group") ?: ""
                api.comm("/user/group/print", listOf("?name" to userGroup)).rows.firstOrNull()?.get("policy") ?: ""
            }
        }?.getOrNull() ?: ""
        // This text is only for display. The step's ok flag tests the raw group string, and
        // nothing compares the detected policy with the required list.
        val policy = group.ifEmpty { "tidak terbaca" }
        steps.add(DiagStep("Group RouterOS (policy yang dibutuhkan)", group.isNotEmpty(),
            "Butuh: read, write, policy, test, winbox, api, reboot\nTerdeteksi: $policy"))

        // Each remaining check prints one menu. Most pass count-only, so the reply is a single
        // count rather than every row. A step fails only on an error or a timeout.
        steps.add(commandCheck(api, "Akses sistem (/system/identity)", "/system/identity/print"))
        steps.add(commandCheck(api, "Hotspot aktif (/ip/hotspot/active)", "/ip/hotspot/active/print", listOf("count-only" to "")))
        steps.add(commandCheck(api, "Interface (/interface)", "/interface/print", listOf("count-only" to "")))
        steps.add(commandCheck(api, "Script (/system/script)", "/system/script/print", listOf("count-only" to "")))
        steps.add(commandCheck(api, "Log (/log)", "/log/print", listOf("count-only" to "")))
        steps.add(commandCheck(api, "PPP aktif (/ppp/active)", "/ppp/active/print", listOf("count-only" to "")))
        // The probe is separate from the shared client, so it is closed here and the shared
        // connection is left as it was; close errors are ignored.
        try { api.close() } catch (_: Exception) {}
        steps
    }

    /** Jalankan satu command print terbatas 8 detik; ok = tidak error/timeout. */
    private suspend fun commandCheck(api: RouterOsApi, label: String, cmd: String,
                                     words: List<Pair<String, String>> = emptyList()): DiagStep {
        // The command's reply is discarded, and success means comm returned without throwing
        // within 8 seconds. A null from withTimeoutOrNull means a timeout; an exception's message,
        // or "gagal" when it has none, becomes the detail.
        val pair = withTimeoutOrNull(8_000) {
            runCatching { api.comm(cmd, words); "" }.fold({ Pair(true, "OK") }, { Pair(false, it.message ?: "gagal") })
        }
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
        // The capacity matches the most commands this can add: 12 always, plus the log print and
        // the two full PPP prints when they are requested.
        val cmds = ArrayList<RosCommand>(15)
        // Each index records where that command's reply sits, since commBatch answers in command
        // order. Optional commands that are not added leave -1, and their replies are skipped
        // below.
        val iClock = add(cmds, RosCommand("/system/clock/print", listOf(".proplist" to "date,time")))
        val iRes = add(cmds, RosCommand("/system/resource/print", listOf(".proplist" to "uptime,board-name,version,cpu-load,free-memory,free-hdd-space")))
        val iRb = add(cmds, RosCommand("/system/routerboard/print", listOf(".proplist" to "model")))
        val iId = add(cmds, RosCommand("/system/identity/print", listOf(".proplist" to "name")))
        val iHsActive = add(cmds, RosCommand("/ip/hotspot/active/print", listOf("count-only" to "")))
        val iHsUser = add(cmds, RosCommand("/ip/hotspot/user/print", listOf("count-only" to "")))
        // With includeLog false, the log is not queried and iLog stays -1.
        val iLog = if (includeLog) add(cmds, RosCommand("/log/print", listOf("?topics" to "hotspot,info,debug", ".proplist" to ".id,time,topics,message"))) else -1
        // Sales records are scripts matched by comment and owner. The owner is the device's
        // current month plus year from currentOwnerId, so only this month's hotspot (welnonex) and
        // PPP (welnonex-ppp) records come back, each with only name and source.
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

        // All commands go in one round trip, and r[i] is the reply to the command added at index
        // i.
        val r = api.commBatch(cmds)
        // A print with no row gives a null first; it is replaced by an empty map, so every field
        // below falls back to "".
        val clock = r[iClock].first ?: emptyMap(); val res = r[iRes].first ?: emptyMap()
        val rb = r[iRb].first ?: emptyMap(); val id = r[iId].first
        // Missing memory or disk values are formatted as 0 bytes. The active and user counts come
        // from the count-only reply's ret value, or "0" when it is absent.
        val info = DashboardInfo(id?.get("name") ?: "", clock["date"] ?: "", clock["time"] ?: "",
            res["uptime"] ?: "", res["board-name"] ?: "", rb["model"] ?: "",
            res["version"] ?: "", res["cpu-load"] ?: "",
            Formatters.formatBytes((res["free-memory"] ?: "0").toLong()),
            Formatters.formatBytes((res["free-hdd-space"] ?: "0").toLong()),
            r[iHsActive].ret ?: "0", r[iHsUser].ret ?: "0")
        // The rows are reversed, then take(6) keeps the last six rows the router returned, last
        // first, which matches hotspotLog's newest-first order.
        val logs = if (iLog >= 0) r[iLog].rows.asReversed().take(6).map { LogEntry.from(it) } else emptyList()
        // Totals are read from the two sales queries above; incomeFromRows explains how prices are
        // taken from script names.
        val income = incomeFromRows(r[iHsScript].rows, r[iPppScript].rows)

        // Count-only PPP
        val pppCounts = PppCounts(
            r[iPppSecretCount].ret?.toIntOrNull() ?: 0,
            r[iPppActiveCount].ret?.toIntOrNull() ?: 0,
            r[iPppProfileCount].ret?.toIntOrNull() ?: 0
        )
        // Rows without a name are skipped.
        val ifaces = r[iIface].rows.mapNotNull { it["name"] }

        // Full PPP (hanya jika diminta)
        var isolirCount = 0
        var pppOfflineSecrets = emptyList<PppSecret>()
        // Both full prints exist only when includeOffline was true; otherwise the isolir count
        // stays 0 and the offline list stays empty.
        if (iPppActiveFull >= 0 && iPppSecretFull >= 0) {
            val activeNames = r[iPppActiveFull].rows.mapNotNull { it["name"] }.toSet()
            val allSecrets = r[iPppSecretFull].rows.map { PppSecret.from(it) }
            // A secret counts as isolated by the same rule isolirUsers uses: its profile contains
            // "isolir" or its comment contains "ISOLIR", both ignoring case.
            isolirCount = allSecrets.filter { it.profile.contains("isolir", ignoreCase = true) || it.comment.contains("ISOLIR", ignoreCase = true) }.size
            // Offline means enabled and not found by name among active sessions. For secrets a
            // (active), b (disabled) and c (enabled, inactive), the result is [c].
            pppOfflineSecrets = allSecrets.filter { it.name !in activeNames && !it.disabled }
        }

        return DashboardBundle(info, logs, income, pppCounts, ifaces, isolirCount, pppOfflineSecrets)
    }

    /** Dashboard snapshot fetched with a single commBatch call. */
    suspend fun dashboard(session: RouterSession): DashboardInfo {
        val api = client.ensure(session)
        // Results come back in the order the commands are listed here.
        val r = api.commBatch(
            listOf(
                RosCommand("/system/clock/print", listOf(".proplist" to "date,time")),
                RosCommand("/system/resource/print",
                    listOf(".proplist" to "uptime,board-name,version,cpu-load,free-memory,free-hdd-space")),
                RosCommand("/system/routerboard/print", listOf(".proplist" to "model")),
                RosCommand("/system/identity/print", listOf(".proplist" to "name")),
                RosCommand("/ip/hotspot/active/print", listOf("count-only" to "")),
                RosCommand("/ip/hotspot/user/print", listOf("count-only" to ""))
            )
        )
        // Indexes 0 to 5 follow the command list above, so adding or reordering commands means
        // changing these indexes.
        val clock = r[0].first ?: emptyMap()
        val res = r[1].first ?: emptyMap()
        val rb = r[2].first ?: emptyMap()
        val name = r[3].first?.get("name") ?: ""
        return DashboardInfo(
            identity = name,
            date = clock["date"] ?: "",
            time = clock["time"] ?: "",
            uptime = res["uptime"] ?: "",
            boardName = res["board-name"] ?: "",
            model = rb["model"] ?: "",
            version = res["version"] ?: "",
            cpuLoad = res["cpu-load"] ?: "",
            freeMemory = Formatters.formatBytes((res["free-memory"] ?: "0").toLong()),
            freeHdd = Formatters.formatBytes((res["free-hdd-space"] ?: "0").toLong()),
            activeCount = r[4].ret ?: "0",
            usersCount = r[5].ret ?: "0"
        )
    }

    /** Hotspot log newest-first. */
    suspend fun hotspotLog(session: RouterSession, limit: Int = 60): List<LogEntry> {
        val api = client.ensure(session)
        val rows = api.comm(
            "/log/print",
            listOf("?topics" to "hotspot,info,debug",
                ".proplist" to ".id,time,topics,message")
        ).rows
        // After reversing, take(limit) keeps the newest limit rows; a limit of 0 gives an empty
        // list.
        return rows.reversed().take(limit).map { LogEntry.from(it) }
    }

    suspend fun interfaceNames(session: RouterSession): List<String> {
        val api = client.ensure(session)
        return api.comm("/interface/print", listOf(".proplist" to "name"))
            .rows.mapNotNull { it["name"] }
    }

    /** monitor-traffic once → Pair(txBps, rxBps). */
    suspend fun monitorTraffic(session: RouterSession, iface: String): Pair<Long, Long> {
        val api = client.ensure(session)
        // The "once" word asks for a single sample, and a reply without a row gives (0, 0).
        val r = api.comm("/interface/monitor-traffic",
            listOf("interface" to iface, "once" to "")).first ?: return 0L to 0L
        // Missing or non-numeric rates become 0, and the pair is ordered (tx, rx).
        return (r["tx-bits-per-second"]?.toLongOrNull() ?: 0L) to
            (r["rx-bits-per-second"]?.toLongOrNull() ?: 0L)
    }

    suspend fun hotspotServers(session: RouterSession): List<String> {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/print").rows.mapNotNull { it["name"] }
    }

    suspend fun users(session: RouterSession, profile: String? = null, comment: String? = null): List<HotspotUser> {
        val api = client.ensure(session)
        // Blank filters are left out, so a call with neither filter returns every hotspot user.
        val q = ArrayList<Pair<String, String>>()
        if (!profile.isNullOrBlank()) q += "?profile" to profile
        if (!comment.isNullOrBlank()) q += "?comment" to comment
        return api.comm("/ip/hotspot/user/print", q).rows.map { HotspotUser.from(it) }
    }

    suspend fun addUser(session: RouterSession, server: String, name: String, password: String, profile: String, timeLimit: String, dataLimit: String, comment: String): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Voucher users have the same name and password; the comment prefix marks the user mode.
        // A comment that already carries a prefix (an existing batch) is kept as it is.
        val usermode = if (name == password) "vc-" else "up-"
        // Example: name and password both "ab12" with comment "batch" store "vc-batch", while a
        // comment already set to "up-old" is stored unchanged.
        val tagged = if (comment.startsWith("vc-") || comment.startsWith("up-")) comment else usermode + comment
        val args = mutableListOf("name" to name, "password" to password, "profile" to profile, "disabled" to "no", "comment" to tagged)
        // A blank server or "all" sends no server attribute.
        if (server.isNotBlank() && server != "all") args += "server" to server
        // Limits of "" or "0" are not sent, so this call sets no uptime or byte limit for them.
        if (timeLimit.isNotBlank() && timeLimit != "0") args += "limit-uptime" to timeLimit
        if (dataLimit.isNotBlank() && dataLimit != "0") args += "limit-bytes-total" to dataLimit
        val r = api.comm("/ip/hotspot/user/add", args)
        // The router's first trap message is shown when there is one; otherwise a fixed hint about
        // profile and server is used.
        return if (r.ok) Pair(true, "User $name ditambahkan") else Pair(false, "Gagal menambahkan $name: ${r.traps.firstOrNull() ?: "router menolak (cek profile/server)"}")
    }

    suspend fun setUserDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        val api = client.ensure(session)
        // Only the ok flag is returned, and trap details are dropped.
        return api.comm("/ip/hotspot/user/set", listOf(".id" to id, "disabled" to if (disabled) "yes" else "no")).ok
    }

    suspend fun removeUsers(session: RouterSession, ids: List<String>): BulkRemoveResult {
        val api = client.ensure(session)
        var removed = 0; var failed = 0; var firstError = ""
        // Ids are deduplicated before removal, so [a, a, b] removes a and b once each, and the
        // requested count reported is 2. Removals run one at a time and continue past failures,
        // and only the first trap text is kept.
        ids.distinct().forEach { id ->
            val r = api.comm("/ip/hotspot/user/remove", listOf(".id" to id))
            if (r.ok) removed++ else { failed++; if (firstError.isBlank()) firstError = r.traps.firstOrNull().orEmpty() }
        }
        return BulkRemoveResult(ids.distinct().size, removed, failed, firstError)
    }

    suspend fun removeUsersByComment(session: RouterSession, comment: String): BulkRemoveResult {
        // A blank comment returns an empty result without contacting the router, so nothing is
        // removed by an empty filter.
        if (comment.isBlank()) return BulkRemoveResult(0, 0)
        val api = client.ensure(session)
        // This is an exact comment match, and rows without an id or with a blank id are dropped
        // before removal.
        val ids = api.comm("/ip/hotspot/user/print", listOf("?comment" to comment)).rows.mapNotNull { it[".id"] }.filter { it.isNotBlank() }
        return if (ids.isEmpty()) BulkRemoveResult(0, 0) else removeUsers(session, ids)
    }

    suspend fun generateUsers(
        session: RouterSession,
        qty: Int, server: String, userMode: String, charType: String, length: Int,
        prefix: String, profile: String, timeLimit: String, dataLimit: String, comment: String
    ): GenerateResult {
        val api = client.ensure(session)
        val created = mutableListOf<Pair<String, String>>()
        var failMsg = ""
        // A userMode of "uc" selects mode vc and uses the username as the password; any other
        // value selects up with a separate random numeric password.
        val mode = if (userMode == "uc") "vc" else "up"
        // Every user created by one call gets the same batch comment built by VoucherBatch from
        // profile, comment and mode. That comment is what users(comment = ...) and
        // removeUsersByComment match on.
        val batch = VoucherBatch.label(profile, comment)
        val batchComment = VoucherBatch.build(mode, batch)
        // Blank limits become "0", which the checks inside the loop treat as no limit, so neither
        // attribute is sent.
        val tl = if (timeLimit.isBlank()) "0" else timeLimit
        val dl = if (dataLimit.isBlank()) "0" else dataLimit

        // Users are added one at a time, and a refused add does not stop the loop, so the result
        // can be partial.
        repeat(qty) {
            // The username is the prefix followed by random text of the given length and character
            // type; e.g. prefix "A" with length 4 gives a 5-character name.
            val u = prefix + Formatters.randByType(charType, length)
            val p = if (userMode == "uc") u else Formatters.randN(length)
            val attrs = mutableListOf("name" to u, "password" to p, "profile" to profile, "comment" to batchComment)
            if (server.isNotBlank() && server != "all") attrs.add("server" to server)
            if (tl.isNotBlank() && tl != "0") attrs.add("limit-uptime" to tl)
            if (dl.isNotBlank() && dl != "0") attrs.add("limit-bytes-total" to dl)
            val r = api.comm("/ip/hotspot/user/add", attrs)
            if (r.ok) created.add(u to p)
            else if (failMsg.isBlank()) failMsg = r.traps.firstOrNull() ?: "router menolak (cek profile \"$profile\")"
        }

        // Success means every requested user was created. With qty 5 and 3 created, the message is
        // "Hanya 3/5 voucher dibuat:" followed by the first trap. With qty 0, the result counts as
        // success with "0 voucher dibuat".
        val ok = created.size == qty
        val msg = when {
            ok -> "$qty voucher dibuat"
            created.isEmpty() -> "Generate gagal: $failMsg"
            else -> "Hanya ${created.size}/$qty voucher dibuat: $failMsg"
        }
        // created holds the (user, password) pairs that were actually added.
        return GenerateResult(ok, msg, created)
    }

    suspend fun hotspotUserById(session: RouterSession, id: String): HotspotUser? {
        val api = client.ensure(session)
        // The query filters on ?.id, and the result is null when no row matches.
        return api.comm("/ip/hotspot/user/print", listOf("?.id" to id)).rows.firstOrNull()
            ?.let { HotspotUser.from(it) }
    }

    /** Save an edited user. Blank limits are written as "0". */
    suspend fun setHotspotUser(
        session: RouterSession, id: String, server: String, name: String, password: String,
        profile: String, disabled: Boolean, timeLimit: String, dataLimit: String, comment: String,
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        hotspotUserById(session, id)
        // The comment is trimmed and then tagged the same way as in addUser: name equal to
        // password adds "vc-", otherwise "up-", unless it already starts with either prefix.
        val c = comment.trim().let {
            val cm = if (name == password) "vc-" else "up-"
            if (it.startsWith("vc-") || it.startsWith("up-")) it else cm + it
        }
        // Every field is sent on each save, server and comment included. Blank limits are sent as
        // "0", so an emptied limit field writes "0" to the router.
        val attrs = listOf(
            ".id" to id, "server" to server, "name" to name, "password" to password, "profile" to profile,
            "disabled" to if (disabled) "yes" else "no",
            "limit-uptime" to timeLimit.ifBlank { "0" },
            "limit-bytes-total" to dataLimit.ifBlank { "0" },
            "comment" to c,
        )
        val r = api.comm("/ip/hotspot/user/set", attrs)
        return if (r.ok) true to "User $name disimpan" else false to ("Gagal menyimpan: " + (r.traps.firstOrNull() ?: "router menolak"))
    }

    suspend fun userProfiles(session: RouterSession): List<UserProfile> {
        val api = client.ensure(session)
        // Each profile row is mapped through UserProfile.from, in the router's order.
        return api.comm("/ip/hotspot/user/profile/print").rows.map { UserProfile.from(it) }
    }

    /** Hapus profile user hotspot di router. */
    suspend fun removeProfile(session: RouterSession, id: String): Pair<Boolean, String> {
        val api: RouterOsApi = client.ensure(session)
        val r: RosResponse = api.comm("/ip/hotspot/user/profile/remove", listOf(".id" to id))
        return if (r.ok) true to "Profile dihapus" else false to ("Gagal menghapus: " + (r.traps.firstOrNull() ?: "router menolak"))
    }

    /** Daftar kolam IP router. */
    suspend fun addressPools(session: RouterSession): List<String> =
        client.ensure(session).comm("/ip/pool/print").rows.mapNotNull { it["name"] }.filter { it.isNotBlank() }

    /** Daftar parent queue (queue simple yang bukan dynamic). */
    suspend fun parentQueues(session: RouterSession): List<String> =
        client.ensure(session).comm("/queue/simple/print", listOf("?dynamic" to "false")).rows.mapNotNull { it["name"] }.filter { it.isNotBlank() }

    /** Bangun on-login + bg-service untuk profile. */
    private fun buildProfileScripts(
        name: String, expMode: String, price: String, validity: String, sellingPrice: String, lockUser: String,
    ): Pair<String, String> {
        // When lockUser is "yes", this part makes the login set the user's mac-address to the
        // connecting device's MAC. Any other value leaves it empty.
        val lockpart = if (lockUser == "yes") {
            "; [:local mac \$\"mac-address\"; /ip hotspot user set mac-address=\$mac [find where name=\$user]]"
        } else ""
        // This part records each login as a /system/script entry. The entry's name joins date,
        // time, user, price, address, mac, validity, profile name and comment with "-|-", its
        // owner is month plus year, and its comment is "welnonex". sumIncome reads the price at
        // part 3 and liveReport filters by owner, so this layout must stay in step with both.
        var scr = "; :local mac \$\"mac-address\"; :local time [/system clock get time ]; " +
            "/system script add name=\"\$date-|-\$time-|-\$user-|-$price-|-\$address-|-\$mac-|-$validity-|-$name" +
            "-|-\$comment\" owner=\"\$month\$year\" source=\$date comment=welnonex"
        // buildOnLogin leaves its outer block open. In the remc and ntfc modes the sale record is
        // appended, and in the four expiring modes the lock part and the closing braces are added
        // here.
        var onLogin = buildOnLogin(expMode, price, validity, sellingPrice, lockUser)
        // Mode "0" replaces the whole script. With a price it holds only the :put line plus the
        // lock part; without a price, on-login is empty.
        when (expMode) {
            "remc" -> { onLogin += scr; onLogin += lockpart + "}}" }
            "ntfc" -> { onLogin += scr; onLogin += lockpart + "}}" }
            "rem", "ntf" -> onLogin += lockpart + "}}"
            "0" -> onLogin = if (price.isNotBlank()) ":put (\",,$price,,,noexp,$lockUser,\")" + lockpart else ""
        }
        // The monitor removes expired users, except in ntf and ntfc modes, where it sets their
        // limit-uptime to 1s instead; removeExpiredUsers later deletes users that have that limit.
        val bgService = buildBgService(name, if (expMode != "ntf" && expMode != "ntfc") "remove" else "set limit-uptime=1s")
        return onLogin to bgService
    }

    /** Monitor Profile: start-time & interval acak. */
    private fun randomSchedulerTime(): Pair<String, String> {
        // The start time falls between 01:10:10 and 05:59:59, e.g. hh 3, mm 27 and ss 45 give
        // "03:27:45". The interval is 2 minutes plus 10 to 59 seconds, e.g. "00:02:31". hh has one
        // digit, so the leading "0" makes two.
        val hh = (1..5).random()
        val mm = (10..59).random()
        val ss = (10..59).random()
        val ss2 = (10..59).random()
        val start = "0$hh:$mm:$ss"
        return start to "00:02:$ss2"
    }

    /** Tambah profile user hotspot + scheduler monitornya. */
    suspend fun addUserProfile(
        session: RouterSession, name: String, sharedUsers: String, rateLimit: String,
        expMode: String, validity: String, gracePeriod: String, price: String, sellingPrice: String,
        lockUser: String, addressPool: String, parentQueue: String,
    ): Pair<Boolean, String> {
        val api: RouterOsApi = client.ensure(session)
        // The on-login script is stored on the profile, and bgExpire becomes the monitor
        // scheduler's on-event.
        val scripts = buildProfileScripts(name, expMode, price, validity, sellingPrice, lockUser)
        val onLogin = scripts.first
        val bgExpire = scripts.second
        // A blank pool or parent queue is sent as "none" and blank shared users as "1", while
        // rate-limit is sent even when blank.
        val r = api.comm("/ip/hotspot/user/profile/add", listOf(
            "name" to name,
            "address-pool" to addressPool.ifBlank { "none" },
            "rate-limit" to rateLimit,
            "shared-users" to sharedUsers.ifBlank { "1" },
            "status-autorefresh" to "1m",
            "transparent-proxy" to "yes",
            "on-login" to onLogin,
            "parent-queue" to parentQueue.ifBlank { "none" },
        ))
        // A refused profile add returns here, so no scheduler is created for it.
        if (!r.ok) return false to ("Gagal membuat profile: " + (r.traps.firstOrNull() ?: "router menolak"))

        // Monitor Profile (scheduler pemantau masa berlaku)
        if (expMode != "0") {
            // The scheduler gets exactly the profile's name, and updateUserProfile finds it again
            // by that name.
            val (start, interval) = randomSchedulerTime()
            api.comm("/system/scheduler/add", listOf(
                "name" to name, "start-time" to start, "interval" to interval,
                "on-event" to bgExpire, "disabled" to "no", "comment" to "Monitor Profile $name",
            ))
        }
        return true to "Profile $name dibuat"
    }

    suspend fun updateUserProfile(
        session: RouterSession,
        id: String,
        oldName: String,
        name: String,
        sharedUsers: String,
        rateLimit: String,
        expMode: String,
        validity: String,
        gracePeriod: String,
        price: String,
        sellingPrice: String,
        lockUser: String,
        addressPool: String,
        parentQueue: String
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Both scripts are rebuilt from the submitted values, and the profile's on-login is
        // overwritten on every save.
        val (onLogin, bgService) = buildProfileScripts(name, expMode, price, validity, sellingPrice, lockUser)
        val set = api.comm(
            "/ip/hotspot/user/profile/set",
            listOf(
                ".id" to id,
                "name" to name,
                "address-pool" to addressPool.ifBlank { "none" },
                "rate-limit" to rateLimit,
                "shared-users" to sharedUsers.ifBlank { "1" },
                "status-autorefresh" to "1m",
                "transparent-proxy" to "yes",
                "on-login" to onLogin,
                "parent-queue" to parentQueue.ifBlank { "none" }
            )
        )
        if (!set.ok) return false to ("Gagal menyimpan: " + (set.traps.firstOrNull() ?: "router menolak"))
        // Scheduler monitor profile: cari dulu dengan nama lama, lalu dengan nama baru
        var schId: String? = null
        // The scheduler is looked up by oldName first, so a renamed profile keeps its single
        // scheduler. If none is found, one already named after the new name is reused.
        val bySchName = api.comm("/system/scheduler/print", listOf("?name" to oldName)).rows
        if (bySchName.isNotEmpty()) schId = bySchName[0][".id"]
        else api.comm("/system/scheduler/print", listOf("?name" to name)).rows.firstOrNull()?.get(".id").also { if (!it.isNullOrBlank()) schId = it }
        // Mode "0" has no monitor, so any scheduler found is removed and the save ends here.
        if (expMode == "0") {
            if (!schId.isNullOrBlank()) api.comm("/system/scheduler/remove", listOf(".id" to schId!!))
            return true to "Profile $name disimpan"
        }
        // A new random start time and interval are written on every save, for both new and
        // existing schedulers.
        val (start, interval) = randomSchedulerTime()
        val schedulerArgs = listOf(
            "name" to name,
            "start-time" to start,
            "interval" to interval,
            "on-event" to bgService,
            "disabled" to "no",
            "comment" to "Monitor Profile $name"
        )
        // Setting an existing scheduler keeps its id but renames it to the new profile name and
        // replaces its on-event.
        if (schId.isNullOrBlank()) api.comm("/system/scheduler/add", schedulerArgs)
        else api.comm("/system/scheduler/set", listOf(".id" to schId!!) + schedulerArgs)
        return true to "Profile $name disimpan"
    }

    /**
     * On-login profile script.
     * Placeholder $ diganti § supaya tidak di-treat Kotlin templating (dibalik di akhir).
     */
    private fun buildOnLogin(
        mode: String, price: String, validity: String, sellingPrice: String, lockCode: String
    ): String {
        // Blank price and selling price become "0". The :put line carries mode, price, validity,
        // selling price and lock code, separated by commas.
        val p = if (price.isBlank()) "0" else price
        val sp = if (sellingPrice.isNotBlank()) sellingPrice else "0"
        // rantai :if untuk mengisi month bila tanggal router berformat ISO
        val setY = isoMonthChain()
        // The script runs at every login but acts only while the user's comment starts with "vc"
        // or "up" or is empty. It then adds a scheduler named after the user with the validity as
        // interval, waits 2 s, reads that scheduler's next-run, writes an expiry into the comment
        // and removes the scheduler. Once the comment holds that expiry, later logins skip this
        // part.
        val raw = ":put (\"," + mode + "," + p + "," + validity + "," + sp + ",," + lockCode + ",\"); " +
            "{:local date [ /system clock get date ];" +
            ":local year \"\";" +
            ":local month \"\";" +
            ":local dpos [:find \u00A7date \"/\"];" +
            ":if ([:typeof \u00A7dpos] = \"num\") do={" +
            ":set year [:pick \u00A7date 7 11];" +
            ":set month [:pick \u00A7date 0 3];" +
            "} else={" +
            ":set year [:pick \u00A7date 0 4];" +
            "$setY};" +
            ":local comment [ /ip hotspot user get [/ip hotspot user find where name=\"\u00A7user\"] comment]; " +
            ":local ucode [:pic \u00A7comment 0 2]; " +
            ":if (\u00A7ucode = \"vc\" or \u00A7ucode = \"up\" or \u00A7comment = \"\") do={ " +
            "/sys sch add name=\"\u00A7user\" disable=no start-date=\u00A7date interval=\"$validity\"; " +
            ":delay 2s; " +
            ":local exp [ /sys sch get [ /sys sch find where name=\"\u00A7user\" ] next-run]; " +
            ":local getxp [len \u00A7exp]; " +
            ":if (\u00A7getxp = 15) do={ " +
            ":local d [:pic \u00A7exp 0 6]; " +
            ":local t [:pic \u00A7exp 7 16]; " +
            ":local s (\"/\"); " +
            ":local exp (\"\u00A7d\u00A7s\u00A7year \u00A7t\"); " +
            "/ip hotspot user set comment=\u00A7exp [find where name=\"\u00A7user\"];}; " +
            ":if (\u00A7getxp = 8) do={ /ip hotspot user set comment=\"\u00A7date \u00A7exp\" [find where name=\"\u00A7user\"];}; " +
            ":if (\u00A7getxp > 15) do={ /ip hotspot user set comment=\u00A7exp [find where name=\"\u00A7user\"];}; " +
            "/sys sch remove [find where name=\"\u00A7user\"]}"
        // Kotlin templates such as $validity and $setY are resolved before this replace, so only
        // the § marks become RouterOS variables. A next-run of length 15 is split at 0–6 and 7–16,
        // and the year is inserted between the two parts. A length of 8 is prefixed with the
        // router's date, and longer values are stored as they are.
        return raw.replace("§", "\$")
    }

    /** Rantai :if yang mengisi month (singkatan) dari tanggal RouterOS berformat ISO. */
    private fun isoMonthChain(): String =
        (1..12).joinToString("") { n ->
            val two = String.format(Locale.US, "%02d", n)
            ":if ([:pick \u00A7date 5 7] = \"$two\") do={:set month \"${RosDate.MONTH_ABBR[n - 1]}\";}"
        }

    /** Script scheduler monitor: menjalankan `mode` pada user profile `name` yang sudah kedaluwarsa lalu memutus sesi aktifnya. */
    private fun buildBgService(name: String, mode: String): String {
        // The months become a RouterOS array literal built from the same MONTH_ABBR list used by
        // currentOwnerId and isoMonthChain, so :find yields a zero-based month index.
        val months = RosDate.MONTH_ABBR.joinToString(",") { "\"$it\"" }
        // dateint turns a "/" or ISO date into a YYYYMMDD number, e.g. month index 2 and day "07"
        // in year Y give Y0307. timeint turns HH:MM into minutes. Each user of the profile is
        // checked against the expiry written by on-login, recognised by slashes at 3 and 6 or
        // dashes at 4 and 7. An earlier day with a different minute, or today with an earlier
        // minute, counts as expired: mode is applied and the user's active sessions are removed.
        // Other comments leave expd at 0 and are skipped.
        val raw = ":local dateint do={:local dpos [:find \u00A7d \"/\"];:if ([:typeof \u00A7dpos] = \"num\") do={:local montharray ( $months );:local days [ :pick \u00A7d 4 6 ]; :local month [ :pick \u00A7d 0 3 ]; :local year [ :pick \u00A7d 7 11 ];:local monthint ([ :find \u00A7montharray \u00A7month]); :local month (\u00A7monthint + 1);:if ( [len \u00A7month] = 1) do={:local zero (\"0\");:return [:tonum (\"\u00A7year\u00A7zero\u00A7month\u00A7days\")];} else={:return [:tonum (\"\u00A7year\u00A7month\u00A7days\")];}} else={:local y [:tonum [:pick \u00A7d 0 4]]; :local mo [:tonum [:pick \u00A7d 5 7]]; :local da [:tonum [:pick \u00A7d 8 10]];:return (\u00A7y * 10000 + \u00A7mo * 100 + \u00A7da);}}; :local timeint do={ :local hours [ :pick \u00A7t 0 2 ]; :local minutes [ :pick \u00A7t 3 5 ]; :return (\u00A7hours * 60 + \u00A7minutes) ; }; :local date [ /system clock get date ]; :local time [ /system clock get time ]; :local today [\u00A7dateint d=\u00A7date] ; :local curtime [\u00A7timeint t=\u00A7time] ; :foreach i in [ /ip hotspot user find where profile=\"$name\" ] do={ :local comment [ /ip hotspot user get \u00A7i comment]; :local name [ /ip hotspot user get \u00A7i name]; :local expd 0; :local gettime \"\"; :local c10 [:pick \u00A7comment 0 10]; :if ([:pic \u00A7comment 3] = \"/\" and [:pic \u00A7comment 6] = \"/\") do={:set expd [\u00A7dateint d=\u00A7comment]; :set gettime [:pic \u00A7comment 12 20]; }; :if ([:pic \u00A7comment 4] = \"-\" and [:pic \u00A7comment 7] = \"-\") do={:set expd [\u00A7dateint d=\u00A7c10]; :set gettime [:pic \u00A7comment 11 19]; }; :if (\u00A7expd > 0) do={:local expt [\u00A7timeint t=\u00A7gettime] ; :if ((\u00A7expd < \u00A7today and \u00A7expt < \u00A7curtime) or (\u00A7expd < \u00A7today and \u00A7expt > \u00A7curtime) or (\u00A7expd = \u00A7today and \u00A7expt < \u00A7curtime)) do={ [ /ip hotspot user $mode \u00A7i ]; [ /ip hotspot active remove [find where user=\u00A7name] ];}}; }"
        // This uses the same § to $ swap as buildOnLogin; $months, $name and $mode are Kotlin
        // templates filled in first.
        return raw.replace("§", "\$")
    }

    suspend fun activeUsers(session: RouterSession): List<ActiveUser> =
        client.ensure(session).comm("/ip/hotspot/active/print").rows.map { ActiveUser.from(it) }

    suspend fun removeActive(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        // Only the ok flag is returned.
        return api.comm("/ip/hotspot/active/remove", listOf(".id" to id)).ok
    }

    suspend fun hosts(session: RouterSession): List<HotspotHost> {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/host/print").rows.map(HotspotHost::from)
    }

    suspend fun removeHost(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/host/remove", listOf(".id" to id)).ok
    }

    /** Adds a bypassed IP binding for the host's MAC and address; a blank server means "all". */
    suspend fun makeBindingFromHost(session: RouterSession, host: HotspotHost): Boolean {
        val api = client.ensure(session)
        return api.comm(
            "/ip/hotspot/ip-binding/add",
            listOf(
                "mac-address" to host.macAddress,
                "address" to host.address,
                "server" to host.server.ifBlank { "all" },
                "type" to "bypassed",
                "comment" to "welnonex"
            )
        ).ok
    }

    suspend fun ipBindings(session: RouterSession): List<IpBinding> {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/ip-binding/print").rows.map(IpBinding::from)
    }

    suspend fun addIpBinding(
        session: RouterSession,
        macAddress: String,
        address: String,
        server: String,
        comment: String,
        bypassed: Boolean
    ): Boolean {
        val api = client.ensure(session)
        // A blank server becomes "all", and bypassed false adds a regular binding. The comment is
        // sent as given.
        return api.comm(
            "/ip/hotspot/ip-binding/add",
            listOf(
                "mac-address" to macAddress,
                "address" to address,
                "server" to server.ifBlank { "all" },
                "type" to if (bypassed) "bypassed" else "regular",
                "comment" to comment
            )
        ).ok
    }

    suspend fun setBindingDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        val api = client.ensure(session)
        return api.comm(
            "/ip/hotspot/ip-binding/set",
            listOf(".id" to id, "disabled" to if (disabled) "yes" else "no")
        ).ok
    }

    suspend fun removeBinding(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/ip-binding/remove", listOf(".id" to id)).ok
    }

    // --- Cookies ------------------------------------------------------------

    /** /ip/hotspot/cookie/print */
    suspend fun cookies(session: RouterSession): List<CookieEntry> {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/cookie/print").rows.map(CookieEntry::from)
    }

    /** /ip/hotspot/cookie/remove */
    suspend fun removeCookie(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/cookie/remove", listOf(".id" to id)).ok
    }

    // --- PPP Secrets --------------------------------------------------------

    /** /ppp/secret/print */
    suspend fun pppSecrets(session: RouterSession): List<PppSecret> {
        val api = client.ensure(session)
        return api.comm("/ppp/secret/print").rows.map(PppSecret::from)
    }

    /**
     * /ppp/secret/add. Returns (ok, message).
     * If [dueDay] is given, a "[Due:DD]" tag is written into the comment.
     */
    suspend fun addPppSecret(
        session: RouterSession,
        name: String,
        password: String,
        profile: String,
        service: String,
        comment: String,
        localAddress: String = "",
        remoteAddress: String = "",
        dueDay: Int? = null,
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Any existing [Due:..] tag is removed along with the spaces after it, and the new tag is
        // appended. The day is clamped to 1–28 and zero-padded, e.g. "Rumah [Due:3] x" with dueDay
        // 31 becomes "Rumah x [Due:28]".
        val finalComment = if (dueDay != null) {
            val clean = comment.replace(Regex("""\[Due:.*?\]\s*"""), "").trim()
            val space = if (clean.isNotBlank()) " " else ""
            clean + space + "[Due:" + String.format(Locale.US, "%02d", dueDay.coerceIn(1, 28)) + "]"
        } else comment
        // A blank service becomes "any", and addresses are added only when they are given.
        val params = mutableListOf(
            "name" to name,
            "password" to password,
            "profile" to profile,
            "service" to service.ifBlank { "any" },
            "comment" to finalComment.trim(),
        )
        if (localAddress.isNotBlank()) params += "local-address" to localAddress
        if (remoteAddress.isNotBlank()) params += "remote-address" to remoteAddress

        val r = api.comm("/ppp/secret/add", params)
        return if (r.ok) {
            true to "PPP Secret $name ditambahkan"
        } else {
            val trap = r.traps.firstOrNull() ?: "router menolak (cek profile PPP & service)"
            false to "Gagal menambahkan $name: $trap"
        }
    }

    /** /ppp/secret/set (enable/disable). */
    suspend fun setSecretDisabled(
        session: RouterSession,
        id: String,
        disabled: Boolean,
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        val r = api.comm("/ppp/secret/set", listOf(".id" to id, "disabled" to if (disabled) "yes" else "no"))
        return if (r.ok) {
            true to (if (disabled) "Secret dinonaktifkan" else "Secret diaktifkan")
        } else false to ("Gagal: " + (r.traps.firstOrNull() ?: "router menolak"))
    }

    /** /ppp/secret/remove */
    suspend fun removeSecret(session: RouterSession, id: String): Pair<Boolean, String> {
        val api = client.ensure(session)
        val r = api.comm("/ppp/secret/remove", listOf(".id" to id))
        return if (r.ok) {
            true to "Secret dihapus"
        } else false to ("Gagal menghapus: " + (r.traps.firstOrNull() ?: "router menolak"))
    }

    // --- Scheduler ----------------------------------------------------------

    /** /system/scheduler/print */
    suspend fun schedulers(session: RouterSession): List<SchedulerEntry> {
        val api = client.ensure(session)
        return api.comm("/system/scheduler/print").rows.map(SchedulerEntry::from)
    }

    suspend fun setSchedulerDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        return client.ensure(session).comm("/system/scheduler/set", listOf(".id" to id, "disabled" to if (disabled) "yes" else "no")).ok
    }
    suspend fun removeScheduler(session: RouterSession, id: String): Boolean = client.ensure(session).comm("/system/scheduler/remove", listOf(".id" to id)).ok
    suspend fun dhcpLeases(session: RouterSession): List<DhcpLease> = client.ensure(session).comm("/ip/dhcp-server/lease/print").rows.map { DhcpLease.from(it) }
    /**
     * pingHostJob runs on the IO dispatcher, and no router session is needed.
     */
    suspend fun pingHost(host: String, port: Int): Pair<Boolean, String> = withContext(Dispatchers.IO) { pingHostJob(host, port) }
    // If the first call is not ok, a second call is sent and counts as success when it reports done.
    suspend fun rebootRouter(session: RouterSession): Boolean { val api = client.ensure(session); return api.comm("/system/reboot").ok || api.comm("/system/reboot").done }
    suspend fun shutdownRouter(session: RouterSession): Boolean { val api = client.ensure(session); return api.comm("/system/shutdown").ok || api.comm("/system/shutdown").done }
    /**
     * Clearing the comment removes the expiry that on-login wrote, so the next login starts a new
     * validity. Setting limit-uptime to "0" clears the 1s limit the monitor sets in ntf modes.
     * Only the reset-counters result is returned.
     */
    suspend fun resetHotspotUser(session: RouterSession, id: String): Boolean { val api = client.ensure(session); api.comm("/ip/hotspot/user/set", listOf(".id" to id, "limit-uptime" to "0", "comment" to "")); return api.comm("/ip/hotspot/user/reset-counters", listOf(".id" to id)).ok }
    // Returns the number of users that were removed successfully.
    suspend fun removeExpiredUsers(session: RouterSession): Int { val api = client.ensure(session); var n = 0; for (r in api.comm("/ip/hotspot/user/print", listOf("?limit-uptime" to "1s")).rows) { val id = r[".id"] ?: continue; if (api.comm("/ip/hotspot/user/remove", listOf(".id" to id)).ok) n++ }; return n }

    /** Export all hotspot users as a CSV string. */
    suspend fun exportUsersCsv(s: RouterSession): String {
        val api = client.ensure(s)
        val rows = api.comm("/ip/hotspot/user/print").rows
        val sb = StringBuilder()
        // There are nine columns, and "no" is the 1-based row position, not a router id.
        sb.append("no,username,password,profile,server,uptime,bytes-in,bytes-out,comment\n")
        rows.forEachIndexed { i, r ->
            sb.append("${i + 1},${csvCell(r, "name")},${csvCell(r, "password")},${csvCell(r, "profile")}," +
                "${csvCell(r, "server")},${csvCell(r, "uptime")},${csvCell(r, "bytes-in")}," +
                "${csvCell(r, "bytes-out")},${csvCell(r, "comment")}\n")
        }
        return sb.toString()
    }

    // Commas and line breaks inside a value would break the CSV layout.
    private fun csvCell(r: Map<String, String>, k: String) =
        (r[k] ?: "").replace(",", ";").replace("\n", " ")

    /**
     * QuickPrint scripts: on-router os scripts whose comment is QuickPrintWelnonex.
     */
    suspend fun quickPrintScripts(s: RouterSession): List<QuickPrintScript> {
        val api = client.ensure(s)
        val rows = api.comm("/system/script/print", listOf("?comment" to "QuickPrintWelnonex")).rows
        return rows.map { QuickPrintScript.from(it) }
    }

    /**
     * Generate + add one hotspot user for a QuickPrint template.
     * Returns [user,password] pairs.
     */
    suspend fun generateQuickUser(s: RouterSession, qp: QuickPrintScript): List<Pair<String, String>> {
        val api = client.ensure(s)
        // The template's length is clamped to 3–12, and a non-numeric value gives 4; e.g. "20"
        // becomes 12.
        val len = qp.userLength.toIntOrNull()?.coerceIn(3, 12) ?: 4
        val u = qp.prefix + Formatters.randByType(qp.char, len)
        // In vc mode the username is reused as the password; otherwise a random numeric password
        // of the same length is made.
        val p = if (qp.userMode == "vc") u else Formatters.randN(len)
        // Blank limits are sent as "0", and server and comment are sent exactly as stored in the
        // template.
        val r = api.comm("/ip/hotspot/user/add", listOf(
            "server" to qp.server,
            "name" to u,
            "password" to p,
            "profile" to qp.profile,
            "limit-uptime" to qp.timeLimit.ifBlank { "0" },
            "limit-bytes-total" to qp.dataLimit.ifBlank { "0" },
            "comment" to qp.comment))
        // The result holds one pair on success and nothing on refusal.
        return if (r.ok) listOf(u to p) else emptyList()
    }

    // --- selling/report (welnonex sales scripts) ---

    private fun currentOwnerId(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so it indexes the list directly; the month and year come
        // from the device's default time zone.
        return RosDate.MONTH_ABBR[c.get(Calendar.MONTH)] + c.get(Calendar.YEAR)
    }

    private fun ownerIdOf(monthYear: String): String {
        // The expected form is "year-month" with a numeric month; e.g. year Y with month "05"
        // gives MONTH_ABBR[4] followed by Y. Any other shape falls back to the current month. The
        // month must be in 1–12, because it indexes MONTH_ABBR at m - 1.
        val parts = monthYear.split("-")
        if (parts.size != 2) return currentOwnerId()
        val m = parts[1].toIntOrNull() ?: return currentOwnerId()
        return RosDate.MONTH_ABBR[m - 1] + parts[0]
    }

    /** Live sales = hotspot sales scripts owned by the current month. */
    suspend fun liveReport(s: RouterSession): List<RouterSaleRecord> {
        val api = client.ensure(s)
        return api.comm("/system/script/print", listOf("?comment" to "welnonex", "?owner" to currentOwnerId()))
            .rows.map { RouterSaleRecord.from(it) }
    }

    /** Selling report for the given month. */
    suspend fun sellingReport(s: RouterSession, monthYear: String): List<RouterSaleRecord> {
        val api = client.ensure(s)
        return api.comm("/system/script/print", listOf("?comment" to "welnonex", "?owner" to ownerIdOf(monthYear)))
            .rows.map { RouterSaleRecord.from(it) }
    }

    /** Resume report aggregated per day. */
    suspend fun resumeReport(s: RouterSession, monthYear: String): List<Triple<String, Int, Int>> {
        val sales = sellingReport(s, monthYear)
        // Sales are grouped by RosDate.dayOf, or by the raw date when dayOf gives null. Each group
        // becomes (day, count, price sum), sorted by the day string, so the order depends on the
        // text dayOf returns.
        val agg = sales.groupBy { RosDate.dayOf(it.date) ?: it.date }
        return agg.map { (day, lst) -> Triple(day, lst.size, lst.sumOf { it.priceInt }) }
            .sortedBy { it.first }
    }

    /** All welnonex sales scripts. */
    suspend fun salesScripts(s: RouterSession): List<RouterSaleRecord> {
        val api = client.ensure(s)
        // There is no owner filter, so sales from every month are returned.
        return api.comm("/system/script/print", listOf("?comment" to "welnonex")).rows
            .map { RouterSaleRecord.from(it) }
    }

    suspend fun pppProfiles(session: RouterSession): List<PppProfile> {
        val api = client.ensure(session)
        return api.comm("/ppp/profile/print").rows.map { PppProfile.from(it) }
    }

    suspend fun addPppProfile(
        session: RouterSession, name: String, localAddress: String, remoteAddress: String,
        rateLimit: String, comment: String,
    ): Boolean {
        val api = client.ensure(session)
        // Only the name is required, and blank fields are not sent.
        val args = mutableListOf("name" to name)
        if (!localAddress.isBlank()) args += "local-address" to localAddress
        if (!remoteAddress.isBlank()) args += "remote-address" to remoteAddress
        if (!rateLimit.isBlank()) args += "rate-limit" to rateLimit
        if (!comment.isBlank()) args += "comment" to comment
        return api.comm("/ppp/profile/add", args).ok
    }

    suspend fun setPppProfileDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        val api = client.ensure(session)
        return api.comm(
            "/ppp/profile/set",
            listOf(".id" to id, "disabled" to if (disabled) "yes" else "no"),
        ).ok
    }

    suspend fun removePppProfile(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ppp/profile/remove", listOf(".id" to id)).ok
    }

    /** Update name, addresses, rate limit or comment; blank fields are not sent. */
    suspend fun updatePppProfile(
        session: RouterSession,
        id: String,
        name: String,
        localAddress: String,
        remoteAddress: String,
        rateLimit: String,
        comment: String,
    ): Boolean {
        val api = client.ensure(session)
        val args = mutableListOf(".id" to id, "name" to name)
        if (!localAddress.isBlank()) args += "local-address" to localAddress
        if (!remoteAddress.isBlank()) args += "remote-address" to remoteAddress
        if (!rateLimit.isBlank()) args += "rate-limit" to rateLimit
        if (!comment.isBlank()) args += "comment" to comment
        return api.comm("/ppp/profile/set", args).ok
    }

    suspend fun pppActive(session: RouterSession): List<PppActive> {
        val api = client.ensure(session)
        return api.comm("/ppp/active/print").rows.map { PppActive.from(it) }
    }

    /**
     * Names of enabled PPP secrets that are not currently active.
     * Returns null when the background API connection is not available.
     */
    suspend fun pppOfflineSnapshot(session: RouterSession): Set<String>? {
        // This uses ensureBackground instead of ensure and returns null when that gives no
        // connection, so callers can tell "no data" apart from an empty set.
        val api = client.ensureBackground(session) ?: return null
        val active = api.comm("/ppp/active/print").rows
            .mapNotNull { it["name"] }.toSet()
        val secrets = api.comm("/ppp/secret/print").rows.map { PppSecret.from(it) }
        // This uses the same offline rule as dashboardBundle: enabled secrets whose name has no
        // active session.
        return secrets.filter { it.name !in active && !it.disabled }
            .map { it.name }.toSet()
    }

    suspend fun removePppActive(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ppp/active/remove", listOf(".id" to id)).ok
    }

    // PPP: servers + secrets
    suspend fun pppServers(session: RouterSession): List<PppServer> {
        val api = client.ensure(session)
        // The rows come from /interface filtered to type pppoe-server.
        val reply = api.comm("/interface/print", listOf("?type" to "pppoe-server"))
        return reply.rows.map { PppServer.from(it) }
    }

    suspend fun isolirUsers(session: RouterSession): List<PppSecret> {
        val api = client.ensure(session)
        val rows = api.comm("/ppp/secret/print").rows.map { PppSecret.from(it) }
        // A secret counts as isolated when its profile name contains "isolir"
        // or its comment carries the ISOLIR tag.
        return rows.filter { u ->
            u.profile.lowercase().contains("isolir") || u.comment.contains("ISOLIR", ignoreCase = true)
        }
    }

    suspend fun resolveIsolirProfile(session: RouterSession): String? {
        val api = client.ensure(session)
        val names = api.comm("/ppp/profile/print").rows.mapNotNull { it["name"] }
        // The order of preference is an exact ISOLIR_PROFILE_NAME, then exactly "isolir", then any
        // name containing "isolir", all ignoring case. For ["Isolir-Lama", "isolir"] the result is
        // "isolir"; with no match it is null.
        return names.firstOrNull { it.equals(ISOLIR_PROFILE_NAME, true) }
            ?: names.firstOrNull { it.equals("isolir", true) }
            ?: names.firstOrNull { it.contains("isolir", true) }
    }

    private suspend fun clearAddressField(api: RouterOsApi, id: String, field: String) {
        // The field is first set to empty, and only if the router refuses is it unset by number.
        val set = api.comm("/ppp/secret/set", listOf(".id" to id, field to ""))
        if (!set.ok) api.comm("/ppp/secret/unset", listOf("numbers" to id, "value-name" to field))
    }

    private suspend fun kickActivePpp(api: RouterOsApi, username: String) {
        if (username.isBlank()) return
        runCatching {
            // Every active session with that name is removed, and errors are swallowed, so a
            // failed kick never fails the caller.
            api.comm("/ppp/active/print", listOf("?name" to username)).rows.forEach { row ->
                val activeId = row[".id"].orEmpty()
                api.comm("/ppp/active/remove", listOf(".id" to activeId))
            }
        }
    }

    // Moves a PPP secret to the isolir profile, clears its addresses, drops its active sessions and
    // adds their IPs as isolir addresses.
  // Isolir = pindah profile + kosongkan local&remote address
  suspend fun moveToIsolir(session: RouterSession, id: String, originalProfile: String, isolirProfile: String = ""): Pair<Boolean, String> {
      val api = client.ensure(session)
      // id may be a .id or a secret name. The .id lookup runs first, then the name lookup, and the
      // row's own .id is used after that.
      val sec = api.comm("/ppp/secret/print", listOf("?.id" to id)).rows.firstOrNull()
          ?: (if (id.isNotBlank()) api.comm("/ppp/secret/print", listOf("?name" to id)).rows.firstOrNull() else null)
          ?: return Pair(false, "Secret tidak ditemukan")
      val secretId = sec[".id"] ?: id
      val name = sec["name"] ?: ""
      val oldLocal = sec["local-address"] ?: ""
      val oldRemote = sec["remote-address"] ?: ""
      val oldComment = sec["comment"] ?: ""

      // Profile tujuan: pakai argumen, kalau kosong cari otomatis di router
      val target = isolirProfile.ifBlank { resolveIsolirProfile(session) ?: "" }
      // Without a target profile, nothing on the router is changed.
      if (target.isBlank()) return Pair(false,
          "Profile isolir tidak ditemukan di router. Buat dulu profile PPP bernama \"isolir\" (atau \"profile-isolir\").")

      // Simpan info lama sekali saja di komentar
      val newComment = if (!oldComment.contains("ISOLIR", ignoreCase = true))
        "ISOLIR [OldProfile:$originalProfile] [OldLocal:$oldLocal] [OldRemote:$oldRemote] $oldComment".trim()
      else oldComment

      // 1) Ganti profile + simpan info lama di komentar (alamat belum disentuh)
      val set = api.comm("/ppp/secret/set",
          listOf(".id" to secretId, "profile" to target, "comment" to newComment))
      // Markers are written only when the comment has no ISOLIR yet, so isolating twice keeps the
      // first saved values. Example: profile "10M", no local address, remote R and comment "Rumah"
      // give "ISOLIR [OldProfile:10M] [OldLocal:] [OldRemote:R] Rumah". OldProfile comes from the
      // caller's argument, not from the row. A refused set returns before any address is touched.
      if (!set.ok) return Pair(false, "Gagal mengisolir: ${set.traps.firstOrNull() ?: "router menolak"}")

      // 2) KOSONGKAN local-address & remote-address; kegagalan diabaikan.
      try { clearAddressField(api, secretId, "local-address") } catch (_: Throwable) {}
      try { clearAddressField(api, secretId, "remote-address") } catch (_: Throwable) {}

      // 3) Drop sesi aktif; kumpulkan IP klien aktif dulu.
      val activeClientIps = ArrayList<String>()
      // Each session's address is read from its active row before that row is removed. Any error
      // ends the loop without a report.
      try {
        api.comm("/ppp/active/print", listOf("?name" to name)).rows.forEach {
          val ip = it["address"] ?: ""
          if (ip.isNotBlank()) activeClientIps.add(ip)
          api.comm("/ppp/active/remove", listOf(".id" to (it[".id"] ?: "")))
        }
      } catch (_: Throwable) {}

      // 4) Tambahkan IP aktif klien sebagai alamat isolir (jika ada)
      for (ip in activeClientIps) addIsolirAddress(api, ip)

      // Success depends only on the profile change; clearing addresses, kicking sessions and
      // adding to the address list may have failed silently.
      return Pair(true, "$name dipindah ke profile $target")
    }

    /**
     * Pulihkan user dari isolir.
     *
     * Secret dicari lewat `.id`; kalau tidak ketemu dan id tidak kosong, dicari ulang lewat
     * filter nama (`?name`). Profile asal diambil dari marker [OldProfile:..] di comment
     * (kalau tidak ada / kosong dipakai [fallbackProfile]), comment dibersihkan dari marker
     * ISOLIR / [Old*], lalu `local-address` / `remote-address` dipulihkan dari [OldLocal:..] /
     * [OldRemote:..] atau di-`unset` kalau kosong atau 0.0.0.0. Terakhir sesi aktif diputus.
     */
    suspend fun restoreFromIsolir(session: RouterSession, id: String, fallbackProfile: String = "default"): Pair<Boolean, String> {
        val api = client.ensure(session)

        // 1) Ambil secret-nya — .id dulu, kalau tidak ketemu cari ulang pakai NAMA.
        val bySid = api.comm("/ppp/secret/print", listOf("?.id" to id))
        var secret = bySid.rows.firstOrNull()
        var realId = id
        if (secret == null && id.isNotBlank()) {
            // Tidak ketemu lewat .id → coba anggap id sebagai nama secret.
            val byName = api.comm("/ppp/secret/print", listOf("?name" to id))
            secret = byName.rows.firstOrNull()
        }
        secret ?: return false to "Secret tidak ditemukan"
        // realId switches to the row's own .id, which is needed when id was a secret name.
        secret[".id"]?.let { realId = it }

        val comment = secret["comment"].orEmpty()
        // 2) Parse comment — cari marker [OldProfile:..], [OldLocal:..] & [OldRemote:..].
        val origProfile = Regex("""\[OldProfile:(.*?)\]""").find(comment)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotBlank() } ?: fallbackProfile
        // Markers written empty, such as "[OldLocal:]", give "", which leads to an unset below. A
        // missing or blank profile marker falls back to fallbackProfile.
        val oldLocal  = Regex("""\[OldLocal:(.*?)\]""").find(comment)?.groupValues?.get(1).orEmpty()
        val oldRemote = Regex("""\[OldRemote:(.*?)\]""").find(comment)?.groupValues?.get(1).orEmpty()
        // Example: "ISOLIR [OldProfile:10M] [OldLocal:] [OldRemote:R] Rumah" cleans to "Rumah",
        // while other tags such as [Due:..] and [Paid:..] stay.
        val cleanComment = comment
            .replace(Regex("""ISOLIR\s*"""), "")
            .replace(Regex("""\[OldProfile:.*?\]\s*"""), "")
            .replace(Regex("""\[OldLocal:.*?\]\s*"""), "")
            .replace(Regex("""\[OldRemote:.*?\]\s*"""), "").trim()

        // 3) Pulihkan profile + comment yang sudah dibersihkan.
        val c = api.comm("/ppp/secret/set",
            listOf(".id" to realId, "profile" to origProfile, "comment" to cleanComment))
        if (!c.ok) return false to "Gagal memulihkan: " + (c.traps.firstOrNull() ?: "router menolak")

        // 4) Pulihkan alamat lama, atau `unset` kalau kosong / 0.0.0.0; kegagalan diabaikan.
        if (!oldLocal.isNullOrBlank() && oldLocal != "0.0.0.0") {
            runCatching { api.comm("/ppp/secret/set", listOf(".id" to realId, "local-address" to oldLocal)) }
        } else runCatching { api.comm("/ppp/secret/unset", listOf("numbers" to realId, "value-name" to "local-address")) }
        if (!oldRemote.isNullOrBlank() && oldRemote != "0.0.0.0") {
            runCatching { api.comm("/ppp/secret/set", listOf(".id" to realId, "remote-address" to oldRemote)) }
        } else runCatching { api.comm("/ppp/secret/unset", listOf("numbers" to realId, "value-name" to "remote-address")) }

        // 5) Putuskan sesi PPP aktif user tersebut.
        val uname = secret["name"] ?: ""
        kickActivePpp(api, uname)
        return true to "User dipulihkan ke profile $origProfile"
    }

    // Adds the address to the router's "Isolir" firewall address list unless an entry
    // for it exists already; router errors are swallowed.
    private suspend fun addIsolirAddress(api: RouterOsApi, ip: String) {
        if (ip.isBlank()) return
        runCatching {
            // The address list named "Isolir" is the one installIsolirSetup's NAT rule matches as
            // src-address-list and the one isolirSetupStatus counts.
            val rows = api.comm("/ip/firewall/address-list/print", listOf("?list" to "Isolir")).rows
            if (rows.none { it["address"] == ip }) {
                api.comm("/ip/firewall/address-list/add", listOf("list" to "Isolir", "address" to ip, "comment" to "welnonex-isolir"))
            }
        }
    }

    // ---------------- Isolir setup status ----------------

    /**
     * Inspect current RouterOS configuration for Isolir-required objects.
     * Each check runs independently — if one fails the others still report.
     */
    suspend fun isolirSetupStatus(session: RouterSession): IsolirSetupStatus {
        val api = client.ensure(session)
        val base = IsolirSetupStatus()

        // Check proxy
        var s = base.runCatching {
            val rows = api.comm("/ip/proxy/print")
            val pxy = rows.rows.firstOrNull()
            // runCatching is called on base as the receiver, so copy starts from the defaults.
            // proxyMenuReady becomes true only when /ip/proxy/print answered, and enabled must
            // read exactly "true".
            copy(
                proxyMenuReady = true,
                proxyEnabled = pxy?.get("enabled") == "true",
                proxyPort = pxy?.get("port")?.toIntOrNull() ?: 0,
            )
        }.getOrDefault(base)
        // Isolir profile and its on-up script
        val profile = resolveIsolirProfile(session)
        if (profile != null) {
            val has = runCatching {
                val rows = api.comm("/ppp/profile/print", listOf("?name" to profile))
                // The scripts count as installed when the profile's on-up text contains
                // "address-list".
                rows.rows.firstOrNull()?.get("on-up")?.contains("address-list") == true
            }.getOrDefault(false)
            s = s.copy(profileName = profile, profileHasScripts = has)
        }
        // Address list count
        runCatching {
            val rows = api.comm("/ip/firewall/address-list/print", listOf("?list" to "Isolir"))
            // The count is every entry on the Isolir list, whichever code added it.
            s = s.copy(isolatedIpCount = rows.rows.size)
        }
        // Proxy deny rule
        runCatching {
            val rows = api.comm("/ip/proxy/access/print", listOf("?comment" to "Deny All Isolir"))
            s = s.copy(denyAccess = rows.rows.isNotEmpty())
        }
        // NAT rule
        runCatching {
            val rows = api.comm("/ip/firewall/nat/print", listOf("?comment" to "Welnonex Transparent Proxy Isolir"))
            s = s.copy(natRule = rows.rows.isNotEmpty())
        }
        // HTML file: webproxy/error.html first, then error.html
        runCatching {
            // Either webproxy/error.html or error.html counts as pushed, and the second query runs
            // only when the first finds nothing.
            val rows1 = api.comm("/file/print", listOf("?name" to "webproxy/error.html"))
            s = s.copy(
                errorHtmlPushed = rows1.rows.isNotEmpty() ||
                    api.comm("/file/print", listOf("?name" to "error.html")).rows.isNotEmpty()
            )
        }

        return s
    }

    /**
     * Pasang setup isolir otomatis:
     *  - buat / perbarui script on-up & on-down di PPP profile isolir,
     *  - (opsional) tempel halaman HTML isolir ke webproxy router,
     *  - nyalakan web proxy,
     *  - tambah rule Proxy Access deny-all,
     *  - tambah rule NAT redirect port 80 ke port web proxy.
     * Proxy, rule Proxy Access dan rule NAT yang sudah ada dilewati.
     */
    suspend fun installIsolirSetup(
        session: RouterSession,
        template: IsolirTemplate,
        pushHtml: Boolean = true,
    ): IsolirInstallResult {
        val api = client.ensure(session)
        val log = mutableListOf<String>()
        var ok = true
        // An existing isolir-like profile is used when there is one; otherwise a profile named
        // ISOLIR_PROFILE_NAME is created below.
        val profileName = resolveIsolirProfile(session) ?: ISOLIR_PROFILE_NAME

        // 1 + 2 — Profile isolir: script on-up & on-down
        val existing = runCatching {
            api.comm("/ppp/profile/print", listOf("?name" to profileName)).rows.firstOrNull()
        }.getOrNull()
        // An existing profile keeps its other settings, and only on-up and on-down are replaced.
        if (existing != null) {
            val r = api.comm(
                "/ppp/profile/set",
                listOf(
                    ".id" to (existing[".id"] ?: ""),
                    "on-up" to IsolirTemplateBuilder.onUpScript(),
                    "on-down" to IsolirTemplateBuilder.onDownScript(),
                )
            )
            if (r.ok) log += "Script on-up/on-down di profile \"$profileName\" diperbarui"
            else { ok = false; log += "Gagal memperbarui script \"$profileName\": ${r.traps.firstOrNull() ?: "router menolak"}" }
        } else {
            val r = api.comm(
                "/ppp/profile/add",
                listOf(
                    "name" to profileName,
                    "on-up" to IsolirTemplateBuilder.onUpScript(),
                    "on-down" to IsolirTemplateBuilder.onDownScript(),
                )
            )
            if (r.ok) log += "Profile \"$profileName\" dibuat (on-up/on-down dipasang)"
            else { ok = false; log += "Gagal membuat profile \"$profileName\": ${r.traps.firstOrNull() ?: "router menolak"}" }
        }

        // 3 — Halaman HTML isolir ke webproxy router (hanya jika profile berhasil).
        var htmlPushed = false
        // The page is pushed only when pushHtml is set and the profile step succeeded. The local
        // ok flag is changed only by the profile step.
        if (pushHtml && ok) {
            // The first hotspot server's name, or "" when there is none or the query fails, is
            // passed into the page template.
            val hotspotName = runCatching {
                api.comm("/ip/hotspot/print").rows.firstOrNull()?.get("name").orEmpty()
            }.getOrDefault("")
            val html = IsolirTemplateBuilder.errorHtml(template, hotspotName)

            runCatching {
                val exists = api.comm("/file/print", listOf("?name" to "webproxy/error.html")).rows.isNotEmpty()
                if (exists) {
                    htmlPushed = api.comm(
                        "/file/set",
                        listOf("numbers" to "webproxy/error.html", "contents" to html)
                    ).ok
                }
            }
            // Siklus reset-HTML: proxy mengisi ulang template default lalu file ada.
            if (!htmlPushed) {
                htmlPushed = runCatching {
                    api.comm("/ip/proxy/reset-html")
                    delay(2000)
                    val exists = api.comm("/file/print", listOf("?name" to "webproxy/error.html")).rows.isNotEmpty()
                    if (exists) api.comm("/file/set", listOf("numbers" to "webproxy/error.html", "contents" to html)).ok
                    else false
                }.getOrDefault(false)
            }
            // Fallback (path error.html):
            if (!htmlPushed) {
                runCatching {
                    if (api.comm("/file/set", listOf("numbers" to "error.html", "contents" to html)).ok) htmlPushed = true
                }
            }
            log += if (htmlPushed) "Halaman isolir ditempel ke router (webproxy/error.html)"
            else "Gagal menempel halaman isolir — coba lagi setelah proxy aktif"
        }

        // 4 — Nyalakan web proxy (port terpakai, default 8080)
        var proxyPort = 0
        var proxyOn = false
        runCatching {
            val row = api.comm("/ip/proxy/print").rows.firstOrNull()
            if (row != null) {
                proxyOn = row["enabled"] == "true"
                proxyPort = row["port"]?.toIntOrNull() ?: 0
            }
        }
        // An unreadable or zero port falls back to 8080. The same port is used to enable the proxy
        // and as the NAT rule's to-ports, so the two agree.
        if (proxyPort <= 0) proxyPort = 8080
        // A proxy that is already on keeps its settings and port.
        if (!proxyOn) {
            val r = api.comm(
                "/ip/proxy/set",
                listOf(
                    "enabled" to "yes", "port" to proxyPort.toString(),
                    "cache-administrator" to "admin", "always-from-cache" to "no", "cache-on-disk" to "no",
                )
            )
            if (r.ok) log += "Web proxy diaktifkan di port $proxyPort"
            else log += "Gagal mengaktifkan web proxy: ${r.traps.firstOrNull() ?: "router menolak"} (paket proxy mungkin belum terpasang)"
        }

        // 5 — Rule Proxy Access (deny-all, comment "Deny All Isolir")
        val denyExists = runCatching {
            api.comm("/ip/proxy/access/print", listOf("?comment" to "Deny All Isolir")).rows.isNotEmpty()
        }.getOrDefault(false)
        // The rule is found by its exact comment, the same comment isolirSetupStatus checks, so
        // running the install again does not add a second one.
        if (!denyExists) {
            val r = api.comm(
                "/ip/proxy/access/add",
                listOf("action" to "deny", "src-address" to "0.0.0.0/0", "comment" to "Deny All Isolir")
            )
            if (r.ok) log += "Aturan deny-all proxy access ditambahkan"
            else log += "Gagal menambah proxy access deny-all: ${r.traps.firstOrNull() ?: "router menolak"}"
        }

        // 6 — Rule NAT redirect port 80 dari address-list Isolir ke web proxy
        val natExists = runCatching {
            api.comm("/ip/firewall/nat/print", listOf("?comment" to "Welnonex Transparent Proxy Isolir")).rows.isNotEmpty()
        }.getOrDefault(false)
        // The rule redirects TCP port 80 from addresses on the Isolir list to the proxy port,
        // where the deny-all access rule above applies.
        if (!natExists) {
            val r = api.comm(
                "/ip/firewall/nat/add",
                listOf(
                    "chain" to "dstnat", "protocol" to "tcp", "dst-port" to "80",
                    "src-address-list" to "Isolir", "action" to "redirect",
                    "to-ports" to proxyPort.toString(),
                    "comment" to "Welnonex Transparent Proxy Isolir"
                )
            )
            if (r.ok) log += "Rule NAT redirect (port 80 → proxy) ditambahkan"
            else log += "Gagal menambah rule NAT: ${r.traps.firstOrNull() ?: "router menolak"}"
        }

        // The status is read again from the router after all steps. The overall result is true
        // only if no log line starts with "Gagal", so a failed HTML, proxy, access or NAT step
        // also counts as failure.
        val status = isolirSetupStatus(session)
        // Setup dianggap berhasil jika tidak ada langkah yang gagal
        return IsolirInstallResult(log.none { it.startsWith("Gagal") }, log, status)
    }

    // ---- PPP user (suspend) ----

    // Edit PPP secret membawa komentar lama + coordinate + due day.
    suspend fun editPppSecret(
        session: RouterSession, id: String,
        name: String, password: String, service: String, profile: String,
        localAddress: String, remoteAddress: String, coordinates: String, dueDay: Int?, comment: String
    ): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Unlike moveToIsolir, the lookup here uses only .id.
        val existing = api.comm("/ppp/secret/print", listOf("?.id" to id)).rows.firstOrNull()
            ?: return false to "Secret tidak ditemukan"

        // Comment-merge: pertahankan tag State (Paid + OldProfile/Local/Remote) dari komentar lama.
        val old = existing["comment"] ?: ""
        // The tags are kept in the order Paid, OldProfile, OldLocal, OldRemote, using the first
        // occurrence of each.
        val preserved = listOf("Paid", "OldProfile", "OldLocal", "OldRemote")
            .mapNotNull { Regex("\\[$it:.*?\\]").find(old)?.value }.joinToString(" ")
        val tagDue = dueDay?.let { "[Due:" + String.format(Locale.US, "%02d", it.coerceIn(1, 28)) + "] " } ?: ""
        val coordTag = if (coordinates.isNotBlank()) " <$coordinates>" else ""
        // Komentar dari form dibersihkan dari tag Due/Paid/Old* dan ISOLIR.
        val userPart = comment
            .replace(Regex("\\[Due:.*?\\]\\s*"), "")
            .replace(Regex("\\[Paid:.*?\\]\\s*"), "")
            .replace(Regex("\\[OldProfile:.*?\\]\\s*"), "")
            .replace(Regex("\\[OldLocal:.*?\\]\\s*"), "")
            .replace(Regex("\\[OldRemote:.*?\\]\\s*"), "")
            .replace(Regex("ISOLIR\\s*"), "")
            .trim()
        // Example: old "[Paid:P] ISOLIR [OldProfile:A]", form comment "Rumah [Due:03]", dueDay 10
        // and coordinates "x,y" give "[Due:10] [Paid:P] [OldProfile:A] Rumah <x,y>". The ISOLIR
        // word is not carried over, and a null dueDay drops the due tag.
        val newComment = (tagDue + preserved + (if (preserved.isEmpty()) "" else " ") + userPart + coordTag).trim()

        val p = mutableListOf(".id" to id, "name" to name, "password" to password,
            "service" to service, "profile" to profile, "comment" to newComment)
        if (localAddress.isNotBlank()) p.add("local-address" to localAddress)
        if (remoteAddress.isNotBlank()) p.add("remote-address" to remoteAddress)
        // Addresses are included only when given; the calls below then set them again or unset the
        // empty ones.
        val r = api.comm("/ppp/secret/set", p)
        if (!r.ok) return false to "Gagal menyimpan: ${r.traps.firstOrNull() ?: "router menolak"}"

        // Alamat yang kosong dihapus dengan unset; kegagalan diabaikan.
        runCatching {
            if (localAddress.isNotBlank()) api.comm("/ppp/secret/set", listOf(".id" to id, "local-address" to localAddress))
            else api.comm("/ppp/secret/unset", listOf("numbers" to id, "value-name" to "local-address"))
        }
        runCatching {
            if (remoteAddress.isNotBlank()) api.comm("/ppp/secret/set", listOf(".id" to id, "remote-address" to remoteAddress))
            else api.comm("/ppp/secret/unset", listOf("numbers" to id, "value-name" to "remote-address"))
        }
        // Rename: putus sesi aktif dengan nama lama.
        val sname = existing["name"] ?: ""
        if (sname.isNotBlank() && sname != name) kickActivePpp(api, sname)
        return true to "Secret $name disimpan"
    }

    /** LIST SEMUA INTERFACE ether/vlan/pppoe/bond/dll. */
    suspend fun routerInterfaces(session: RouterSession): List<InterfaceEntry> {
        val api = client.ensure(session)
        val r = api.comm("/interface/print")
        return r.rows.map { InterfaceEntry.from(it) }
    }

    /** ON/OFF INTERFACE — disabled=yes mematikan, disabled="" menyalakan. */
    suspend fun setInterfaceDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        val api = client.ensure(session)
        val r = api.comm("/interface/set", listOf(".id" to id, "disabled" to if (disabled) "yes" else ""))
        return r.ok
    }

    // ── Billing Automation (Isolir Otomatis per masa tenggang) ──────────────

    /** Source script billing. Logika: tiap scheduler run cocokkan tanggal sekarang dengan
     *  comment "[Due:tgl]" tiap secret; kalau sudah lewat (dueDay+grace) dan belum dibayar
     *  (period sekarang) → pindah profile ke profile isolir, strip IP, kick active connection. */
    private fun billingScriptSource(grace: Int): String {
        // The script builds currentPeriod "year-MM" from the router date and matches it against
        // "[Paid:year-MM]". The target is the last profile whose name contains isolir in one of
        // three casings. A secret with [Due:N], no ISOLIR and no paid tag is isolated once the day
        // reaches N + grace; e.g. [Due:05] with grace 3 isolates from day 8. It writes the same
        // markers as moveToIsolir, so restoreFromIsolir and markPppPaidDetail can undo it.
        val raw = """
:local grace §GRACE§;
:local date [/system clock get date];
:local day 0; :local monthNum "00"; :local year "0000";
:local slashPos [:find §date "/"];
:if ([:typeof §slashPos] = "num") do={
:local m [:pick §date 0 3]; :set day [:tonum [:pick §date 4 6]]; :set year [:pick §date 7 11];
:if (§m="jan" || §m="Jan") do={:set monthNum "01";};
:if (§m="feb" || §m="Feb") do={:set monthNum "02";};
:if (§m="mar" || §m="Mar") do={:set monthNum "03";};
:if (§m="apr" || §m="Apr") do={:set monthNum "04";};
:if (§m="may" || §m="May") do={:set monthNum "05";};
:if (§m="jun" || §m="Jun") do={:set monthNum "06";};
:if (§m="jul" || §m="Jul") do={:set monthNum "07";};
:if (§m="aug" || §m="Aug") do={:set monthNum "08";};
:if (§m="sep" || §m="Sep") do={:set monthNum "09";};
:if (§m="oct" || §m="Oct") do={:set monthNum "10";};
:if (§m="nov" || §m="Nov") do={:set monthNum "11";};
:if (§m="dec" || §m="Dec") do={:set monthNum "12";};
};
:if ([:typeof §slashPos] != "num") do={
:local dashPos [:find §date "-"];
:if ([:typeof §dashPos] = "num") do={
:set year [:pick §date 0 4]; :set monthNum [:pick §date 5 7]; :set day [:tonum [:pick §date 8 10]];
};};
:local currentPeriod "§year-§monthNum";
:local targetProfile "";
:foreach p in=[/ppp profile find] do={
:local pName [/ppp profile get §p name];
:local isoPos1 [:find §pName "isolir"]; :local isoPos2 [:find §pName "Isolir"]; :local isoPos3 [:find §pName "ISOLIR"];
:if ([:typeof §isoPos1]="num" || [:typeof §isoPos2]="num" || [:typeof §isoPos3]="num") do={
:set targetProfile §pName;
};};
:if ([:len §targetProfile]=0) do={ :set targetProfile "PROFILE-ISOLIR"; };
:local checkProf [/ppp profile find where name=§targetProfile];
:if ([:len §checkProf]>0) do={
:foreach s in=[/ppp secret find] do={
:local comm [/ppp secret get §s comment];
:local dueStart [:find §comm "[Due:"];
:if ([:typeof §dueStart]="num") do={
:local dueEnd [:find §comm "]" §dueStart];
:local dueDay [:pick §comm (§dueStart+5) §dueEnd];
:local sname [/ppp secret get §s name];
:local isoPos [:find §comm "ISOLIR"];
:local paidPos [:find §comm "[Paid:§currentPeriod]"];
:if ([:typeof §isoPos]!="num") do={
:if ([:typeof §paidPos]!="num") do={
:local bNum [:tonum §dueDay]; :local dNum [:tonum §day];
:if ([:typeof §bNum]="num") do={
:if ([:typeof §dNum]="num") do={
:if (§dNum >= (§bNum+§grace)) do={
:local oldProfile [/ppp secret get §s profile];
:local oldLoc ""; :do { :set oldLoc [/ppp secret get §s local-address]; } on-error={};
:local oldRem ""; :do { :set oldRem [/ppp secret get §s remote-address]; } on-error={};
:local newComm "ISOLIR [OldProfile:§oldProfile] [OldLocal:§oldLoc] [OldRemote:§oldRem] §comm";
:do { /ppp secret set §s profile=§targetProfile comment=§newComm; } on-error={};
:do { /ppp secret set §s local-address=""; } on-error={ :do { /ppp secret unset §s value-name=local-address; } on-error={}; };
:do { /ppp secret set §s remote-address=""; } on-error={ :do { /ppp secret unset §s value-name=remote-address; } on-error={}; };
:foreach a in=[/ppp active find where name=§sname] do={
:do { /ppp active remove §a; } on-error={};
};
:log warning "Automated Isolir: §sname overdue since day §dueDay";
};};};};};};};};};};
:if ([:len §checkProf]=0) do={
:log error "Automated Isolir Skipped: Profile §targetProfile not found!";
};
"""
        // § becomes $ first, so the placeholder "§GRACE§" turns into "$GRACE$" and is then
        // replaced by the number. The resulting ":local grace N" line is what
        // billingAutomationStatus and tagihanSnapshot parse back.
        return raw.replace("§", "$").replace("\$GRACE\$", grace.toString()).trim()
    }

    /** Source script billing default (sebelum user edit jadi custom). Tidak simpan custom ke
     *  device — hanya generate fresh berdasarkan grace terkini. */
    fun billingScriptPreview(grace: Int): String = billingScriptSource(grace.coerceIn(0, 30))

    /** Push source script billing + pasang scheduler. Jika [sourceOverride] diisi,
     *  script router di-update dengan isi custom user. Idempotent: update bila sudah ada. */
    suspend fun installBillingAutomation(session: RouterSession, grace: Int, sourceOverride: String? = null): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Grace is clamped to 0–30. A non-blank override replaces the generated source entirely,
        // and status reads its grace only if it keeps a ":local grace N" line, showing 3
        // otherwise.
        val g = grace.coerceIn(0, 30)
        val source = if (!sourceOverride.isNullOrBlank()) sourceOverride else billingScriptSource(g)

        // 1. script: add atau update
        val existing = api.comm("/system/script/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        val res = if (existing.isEmpty()) {
            api.comm("/system/script/add", listOf(
                "name" to BILLING_SCRIPT_NAME,
                "source" to source,
                "policy" to "read,write,policy,test",
                "comment" to "welnonex-billing",
            ))
        } else {
            // An existing script is updated by its .id, falling back to the name, and its comment
            // is left as it was.
            api.comm("/system/script/set", listOf(
                ".id" to (existing[0][".id"] ?: BILLING_SCRIPT_NAME),
                "source" to source,
                "policy" to "read,write,policy,test",
            ))
        }
        if (!res.ok) return false to "Gagal memasang script: " + (res.traps.firstOrNull() ?: "error")

        // 2. scheduler: hapus yang lama lalu pasang ulang
        val existingSched = api.comm("/system/scheduler/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        // The scheduler is removed and added again so its interval and start time are always the
        // ones below; only the first match is removed.
        if (existingSched.isNotEmpty()) {
            api.comm("/system/scheduler/remove", listOf(".id" to (existingSched[0][".id"] ?: "")))
        }
        // The scheduler runs daily at 00:05, and its on-event is the script name, which runs the
        // script.
        val res2 = api.comm("/system/scheduler/add", listOf(
            "name" to BILLING_SCRIPT_NAME,
            "interval" to "1d",
            "on-event" to BILLING_SCRIPT_NAME,
            "start-time" to "00:05:00",
        ))
        return if (res2.ok) true to "Billing automation terpasang (masa tenggang $g hari, tiap hari 00:05)"
        else false to "Script terpasang tapi scheduler gagal: " + (res2.traps.firstOrNull() ?: "error")
    }

    suspend fun billingAutomationStatus(session: RouterSession): BillingAutomationStatus {
        val api = client.ensure(session)
        val scripts = api.comm("/system/script/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        val scheds = api.comm("/system/scheduler/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        // Without the script, the default status is returned even when a scheduler with that name
        // exists.
        if (scripts.isEmpty()) return BillingAutomationStatus()
        val source = scripts[0]["source"] ?: ""
        val grace = Regex(":local grace (\\d+)").find(source)?.groupValues?.get(1)?.toIntOrNull() ?: 3
        val sched = scheds.firstOrNull()
        return BillingAutomationStatus(
            scriptInstalled = true,
            gracePeriod = grace,
            runCount = scripts[0]["run-count"] ?: "0",
            lastStarted = scripts[0]["last-started"] ?: "",
            schedulerExists = sched != null,
            schedulerId = sched?.get(".id") ?: "",
            schedulerDisabled = sched?.get("disabled") == "true" || sched?.get("disabled") == "yes",
            schedulerInterval = sched?.get("interval") ?: "",
            nextRun = sched?.get("next-run") ?: "",
        )
    }

    /** Runs the script now, then reads recent log lines for the isolation result. */
    suspend fun runBillingAutomation(session: RouterSession): String {
        val api = client.ensure(session)
        // The script is run by name, and its reply is not checked.
        api.comm("/system/script/run", listOf("number" to BILLING_SCRIPT_NAME))
        // The log is read after a fixed 1200 ms, so only lines the script has logged by then can
        // appear.
        delay(1200)
        val logs = api.comm("/log/print").rows
        val relevant = ArrayList<String>()
        // walk the log from the end, collecting up to 10 matching lines
        for (i in logs.indices.reversed()) {
            val msg = logs[i]["message"] ?: ""
            // Lines containing "login failure" are skipped even when they also match the filter
            // below.
            if (msg.contains("login failure", ignoreCase = true)) continue
            // The script's "Automated Isolir" and "Automated Isolir Skipped" lines both match
            // "isolir", and any other line containing "error" is collected too.
            if (msg.lowercase().contains("isolir") || msg.lowercase().contains("error")) {
                val t = logs[i]["time"] ?: ""
                relevant.add("[$t] $msg")
            }
            if (relevant.size >= 10) break
        }
        return if (relevant.isEmpty()) "Tes selesai — tidak ada pelanggan jatuh tempo hari ini." else "Hasil tes dari log router:\n" + relevant.joinToString("\n")
    }

    /** Removes the script and scheduler from the router. */
    suspend fun uninstallBillingAutomation(session: RouterSession): Pair<Boolean, String> {
        val api = client.ensure(session)
        val scripts = api.comm("/system/script/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        val scheds = api.comm("/system/scheduler/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        scripts.forEach { val id = it[".id"] ?: ""; api.comm("/system/script/remove", listOf(".id" to id)) }
        scheds.forEach { val id = it[".id"] ?: ""; api.comm("/system/scheduler/remove", listOf(".id" to id)) }
        return true to "Billing automation dihapus dari MikroTik"
    }

    /** Sets the billing due-day on a PPP secret (comment tag [Due:DD]). */
    suspend fun setSecretBillingDay(session: RouterSession, secretId: String, currentComment: String, day: Int): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Strip the existing due tag (if any) then append the new one, keeping the rest of the comment.
        val stripped = currentComment.replace(Regex("\\[Due:.*?\\]\\s*"), "").trim()
        // The day is clamped to 1..28, so day 31 is stored as [Due:28]; e.g. "Paket A [Due:05]"
        // with day 12 becomes "Paket A [Due:12]". The message names the day that was written.
        val hari = day.coerceIn(1, 28)
        // Unlike addPppSecret, the day is not zero-padded here, e.g. 5 gives "[Due:5]"; the
        // billing script reads the day with :tonum, so both forms work.
        val newComment = (if (stripped.isNotBlank()) "$stripped " else "") + "[Due:$hari]"
        val r = api.comm("/ppp/secret/set", listOf(".id" to secretId, "comment" to newComment.trim()))
        return r.ok to (if (r.ok) "Hari penagihan disimpan: tanggal $hari" else "Gagal menyimpan hari penagihan")
    }

    /**
     * Profile and secret comments are parsed the same way, through TagSecret.price.
     */
    private fun profilePrice(comment: String): Int = TagSecret.price(comment)

    suspend fun setSecretPrice(session: RouterSession, secretId: String, currentComment: String, price: Int): Pair<Boolean, String> {
        val api = client.ensure(session)
        // Drop any existing [Price:...] tag before writing the new one
        val cmt = currentComment.replace(Regex("""\[Price:.*?\]\s*"""), "").trim()
        // Example: "Paket [Price:150000] x" with price 200000 becomes "Paket x [Price:200000]". A
        // price of 0 or less leaves "Paket x", so markPppPaidDetail falls back to the profile's
        // price.
        val newCmt = if (price > 0) "${if (cmt.isNotBlank()) "$cmt " else ""}[Price:$price]" else cmt
        val r = api.comm("/ppp/secret/set", listOf(".id" to secretId, "comment" to newCmt.trim()))
        return when {
            !r.ok -> false to "Gagal menyimpan harga bulanan"
            price > 0 -> true to "Harga bulanan disimpan: Rp $price"
            else -> true to "Harga bulanan dihapus — kembali memakai harga profile"
        }
    }

    /**
     * Only the ok flag and message of the detailed result are returned.
     */
    suspend fun markPppPaid(session: RouterSession, secret: PppSecret): Pair<Boolean, String> { val hasil = markPppPaidDetail(session, secret); return hasil.ok to hasil.message }

    // Marks a PPP secret as paid for the current month and restores it from isolation if needed.
    suspend fun markPppPaidDetail(session: RouterSession, secret: PppSecret): PppPayResult {
        val api = client.ensure(session)
        val now = Date()
        // The period comes from the device clock in yyyy-MM form, the same "year-MM" shape the
        // billing script builds from the router date for its [Paid:..] check.
        val monthId = SimpleDateFormat("yyyy-MM", Locale.US).format(now)

        // Find price from profile name (using old profile if isolir, otherwise current)
        val oldProfileMatch = Regex("""\[OldProfile:(.*?)\]""").find(secret.comment)
        // For an isolated secret, the price is looked up on the profile named in [OldProfile:..],
        // not on the isolation profile.
        val profileName = oldProfileMatch?.groupValues?.get(1) ?: secret.profile

        val tag = TagSecret.price(secret.comment)
        // A [Price:..] tag on the secret wins. Otherwise the matching profile's comment price is
        // used, and a blank profile name gives 0.
        val price = when {
            tag > 0 -> tag
            profileName.isBlank() -> 0
            else -> {
                val profiles = api.comm("/ppp/profile/print").rows
                val found = profiles.firstOrNull { it["name"] == profileName }
                val comment = found?.get("comment").orEmpty()
                profilePrice(comment)
            }
        }

        // Record the sale as a script entry. Only record when a price is known.
        if (price > 0) {
            // The fields are joined with "_|_", which puts the price at index 4, where sumIncome
            // reads PPP income. The name is cut to 120 characters.
            val logRow = listOf(
                "PPP",
                SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now),
                SimpleDateFormat("HH:mm:ss", Locale.US).format(now),
                secret.name,
                price.toString(),
                "admin",
                "session",
                profileName,
                "welnonex"
            ).joinToString("_|_")
            val scriptArgs = listOf(
                "name" to logRow.take(120),
                "source" to SimpleDateFormat("MMM/d/yyyy", Locale.US).format(now),
                "owner" to currentOwnerId(),
                "comment" to "welnonex-ppp"
            )
            api.comm("/system/script/add", scriptArgs)
        }

        // Clean up existing markers and add a new [Paid:...]
        val cleanComment = secret.comment
            .replace(Regex("""ISOLIR\s*"""), "")
            .replace(Regex("""\[Paid:.*?\]\s*"""), "")
            .replace(Regex("""\[OldProfile:.*?\]\s*"""), "")
            .replace(Regex("""\[OldLocal:.*?\]\s*"""), "")
            .replace(Regex("""\[OldRemote:.*?\]\s*"""), "")
            .trim()
        // Example: "ISOLIR [Paid:P] [OldProfile:A] [OldLocal:] [OldRemote:R] Rumah" in period M
        // becomes "[Paid:M] Rumah". Only one [Paid:..] tag is ever left.
        val newComment = "[Paid:$monthId] $cleanComment".trim()

        // If no OldProfile marker, just update the comment
        if (oldProfileMatch == null) {
            api.comm("/ppp/secret/set", listOf(".id" to secret.id, "comment" to newComment))
            return PppPayResult(true, "Pembayaran dicatat untuk ${secret.name} ($monthId)", price, profileName)
        }

        val realProfile = oldProfileMatch.groupValues[1]
        val localAddr = Regex("""\[OldLocal:(.*?)\]""").find(secret.comment)?.groupValues?.get(1) ?: ""
        val remoteAddr = Regex("""\[OldRemote:(.*?)\]""").find(secret.comment)?.groupValues?.get(1) ?: ""

        // Restore real profile
        api.comm("/ppp/secret/set", listOf(
            ".id" to secret.id,
            "profile" to realProfile,
            "comment" to newComment
        ))

        if (localAddr.isBlank() || localAddr == "0.0.0.0") {
            api.comm("/ppp/secret/unset", listOf("numbers" to secret.id, "value-name" to "local-address"))
        } else {
            api.comm("/ppp/secret/set", listOf(".id" to secret.id, "local-address" to localAddr))
        }

        if (remoteAddr.isBlank() || remoteAddr == "0.0.0.0") {
            api.comm("/ppp/secret/unset", listOf("numbers" to secret.id, "value-name" to "remote-address"))
        } else {
            api.comm("/ppp/secret/set", listOf(".id" to secret.id, "remote-address" to remoteAddr))
        }

        // Remove active session so it disconnects
        val active = api.comm("/ppp/active/print").rows
        // All active sessions are fetched, and only the first one with this name is removed.
        val activeRow = active.firstOrNull { it["name"] == secret.name }
        if (activeRow != null) {
            api.comm("/ppp/active/remove", listOf(".id" to activeRow[".id"].orEmpty()))
        }

        return PppPayResult(true, "Pembayaran dicatat — ${secret.name} dibuka kembali dari isolir", price, profileName)
    }

    // ------------------------------------------------------------------
    // Laporan PPP — dari /system/script dengan comment="welnonex-ppp".
    // ------------------------------------------------------------------
    suspend fun pppSellingReport(session: RouterSession, monthYear: String): List<PppSaleRecord> {
        val api = client.ensure(session)
        val rows = api.comm(
            "/system/script/print",
            listOf(
                "?comment" to "welnonex-ppp",
                "?owner" to ownerIdOf(monthYear)
            )
        ).rows
        return rows.map { PppSaleRecord.from(it) }
    }

    /** Catatan pembayaran PPP periode [monthYear] dari laporan PPP router, satu per (tanggal, waktu, user, harga). */
    suspend fun pppPaymentsDariRouter(session: RouterSession, monthYear: String): List<PppPaymentRecord> =
        pppSellingReport(session, monthYear).mapNotNull { s ->
            // Router dates are "d/M/yyyy"; a record whose date does not parse is skipped.
            val (d, m, y) = Regex("""(\d{1,2})/(\d{1,2})/(\d{4})""").matchEntire(s.date.trim())?.destructured ?: return@mapNotNull null
            // Example: day "7" and month "9" with year Y give "Y-09-07".
            val date = "$y-${m.padStart(2, '0')}-${d.padStart(2, '0')}"
            val time = s.time.ifBlank { "00:00:00" }
            // The id is the dedup key, so a record pulled again is the same record.
            PppPaymentRecord(id = "ppp-router-$date|$time|${s.user}|${s.priceInt}", date = date, time = time,
                customer = s.user, profile = s.profile, period = monthYear, amount = s.priceInt,
                note = "ditarik dari router", fromRouter = true)
        }.distinctBy { it.id }

    suspend fun pppSellingReportByDay(
        session: RouterSession,
        monthYear: String,
        day: Int
    ): List<PppSaleRecord> {
        val all = pppSellingReport(session, monthYear)
        // The day text loses its leading zeros before parsing, so "05" matches day 5.
        return all.filter { RosDate.dayOf(it.date)?.trimStart('0')?.toIntOrNull() == day }
    }

    suspend fun removePppSales(session: RouterSession, monthYear: String): Pair<Boolean, String> {
        val api = client.ensure(session)
        val rows = api.comm(
            "/system/script/print",
            listOf("?comment" to "welnonex-ppp", "?owner" to ownerIdOf(monthYear), ".proplist" to ".id")
        ).rows
        for (row in rows) {
            api.comm("/system/script/remove", listOf(".id" to (row[".id"] ?: "")))
        }
        // The count reported is the number of records found; the remove replies are not checked.
        return true to "${rows.size} record laporan PPP dihapus"
    }

    // ------------------------------------------------------------------
    // Income ringkasan (Hotspot + PPP)
    // ------------------------------------------------------------------
    suspend fun incomeSummary(session: RouterSession): IncomeSummary {
        val api = client.ensure(session)
        val results = api.commBatch(
            listOf(
                RosCommand("/system/script/print", listOf(
                    "?comment" to "welnonex", "?owner" to currentOwnerId(), ".proplist" to "name,source")),
                RosCommand("/system/script/print", listOf(
                    "?comment" to "welnonex-ppp", "?owner" to currentOwnerId(), ".proplist" to "name,source"))
            )
        )
        // These are the same two owner-filtered queries as in dashboardBundle, so both give the
        // same totals.
        return incomeFromRows(results[0].rows, results[1].rows)
    }

    /** Jumlahkan harga pada bagian ke-[priceIdx] dari name tiap script; [dayOnly] hanya menghitung hari ini. */
    private fun sumIncome(rows: List<Map<String, String>>, sep: String, priceIdx: Int, dayOnly: Boolean): Int {
        var sum = 0
        for (row in rows) {
            // With dayOnly, rows whose source date is not today are skipped.
            if (dayOnly && !RosDate.isToday(row["source"] ?: "")) continue
            val parts = (row["name"] ?: "").split(sep)
            // Example: the name "d-|-t-|-u-|-5000-|-..." split on "-|-" gives parts[3] = "5000". A
            // missing or non-numeric part adds 0.
            sum += parts.getOrNull(priceIdx)?.toIntOrNull() ?: 0
        }
        return sum
    }

    private fun incomeFromRows(hsRows: List<Map<String, String>>, pppRows: List<Map<String, String>>): IncomeSummary {
        // The arguments are, in order: hotspot today, hotspot for all rows, PPP today, PPP for all
        // rows. The rows are already limited to the current month by owner.
        return IncomeSummary(
            sumIncome(hsRows, "-|-", 3, true),
            sumIncome(hsRows, "-|-", 3, false),
            sumIncome(pppRows, "_|_", 4, true),
            sumIncome(pppRows, "_|_", 4, false)
        )
    }

    suspend fun pppCounts(session: RouterSession): PppCounts {
        val api = client.ensure(session)
        val out = api.commBatch(
            listOf(
                RosCommand("/ppp/secret/print", listOf("count-only" to "")),
                RosCommand("/ppp/active/print", listOf("count-only" to "")),
                RosCommand("/ppp/profile/print", listOf("count-only" to ""))
            )
        )
        // The counts are in batch order: secrets, active sessions, profiles; an unparsable count
        // becomes 0.
        return PppCounts(
            out[0].ret?.toIntOrNull() ?: 0,
            out[1].ret?.toIntOrNull() ?: 0,
            out[2].ret?.toIntOrNull() ?: 0
        )
    }

    suspend fun pppProfileNames(session: RouterSession): List<String> {
        val api = client.ensure(session)
        return api.comm("/ppp/profile/print").rows.mapNotNull { it["name"] }
    }

    // ------------------------------------------------------------------
    // Saran remote-address PPP berikutnya
    // ------------------------------------------------------------------
    suspend fun nextRemoteAddressHint(session: RouterSession): RemoteIpHint? {
        val api = client.ensure(session)
        val rows = api.comm("/ppp/secret/print", listOf(".proplist" to "remote-address")).rows
        val existing = rows.mapNotNull { it["remote-address"] }
        // Every remote-address value, blank ones included, is passed to RemoteIp.suggest.
        return RemoteIp.suggest(existing)
    }

    /**
     * Metadata form PPP user baru/edit: daftar profil + saran remote address
     * berikutnya (lewat `RemoteIp.suggest`) dari remote address secret yang ada.
     */
    suspend fun pppFormMeta(session: RouterSession): PppFormMeta {
        val api = client.ensure(session)
        val res = api.commBatch(
            listOf(
                RosCommand("/ppp/profile/print", listOf(".proplist" to "name")),
                RosCommand("/ppp/secret/print", listOf(".proplist" to "remote-address")),
            )
        )
        // getOrNull guards a batch reply shorter than expected, and blank names are dropped.
        val profiles =
            res.getOrNull(0)?.rows?.mapNotNull { it["name"]?.takeIf { v -> v.isNotBlank() } } ?: emptyList()
        val remote = res.getOrNull(1)?.rows?.mapNotNull { it["remote-address"]?.takeIf { v -> v.isNotBlank() } }
            ?: emptyList()
        return PppFormMeta(profiles, RemoteIp.suggest(remote))
    }

    /**
     * Peta nama profil PPP → harga, dihitung dari komentar profil dengan
     * `profilePrice`.
     */
    suspend fun pppProfilePrices(session: RouterSession): Map<String, Int> {
        val api = client.ensure(session)
        val res = api.comm("/ppp/profile/print", listOf(".proplist" to "name,comment"))
        // If two profiles share a name, toMap keeps the later one.
        return res.rows.mapNotNull { row ->
            val name = row["name"] ?: return@mapNotNull null
            name to profilePrice(row["comment"].orEmpty())
        }.toMap()
    }

    /**
     * Snapshot tagihan dalam SATU koneksi ROS: source script penagih (→ `grace`,
     * default 3), daftar `/ppp/secret/print` penuh, nama `/ppp/active/print`,
     * dan harga profil dari komentar `/ppp/profile/print`.
     */
    suspend fun tagihanSnapshot(session: RouterSession): TagihanSnapshot {
        val api = client.ensure(session)
        val r = api.commBatch(
            listOf(
                RosCommand("/system/script/print", listOf("?name" to BILLING_SCRIPT_NAME, ".proplist" to "name,source")),
                RosCommand("/ppp/secret/print", listOf(".proplist" to ".id,name,password,profile,service,local-address,remote-address,comment,disabled")),
                RosCommand("/ppp/active/print", listOf(".proplist" to "name")),
                RosCommand("/ppp/profile/print", listOf(".proplist" to "name,comment")),
            )
        )
        // Grace is read back from the script's ":local grace N" line, and the default is 3, the
        // same as in billingAutomationStatus.
        val grace = Regex(":local grace (\\d+)").find(r[0].first?.get("source").orEmpty())
            ?.groupValues?.get(1)?.toIntOrNull() ?: 3
        val rows = r[1].rows.map { PppSecret.from(it) }
        val active = r[2].rows.mapNotNull { it["name"] }.toSet()
        val profileRows = r[3].rows
        val prices = profileRows.mapNotNull { row ->
            val name = row["name"] ?: return@mapNotNull null
            name to TagSecret.price(row["comment"].orEmpty())
        }.toMap()
        return TagihanSnapshot(rows, active, prices, grace)
    }

    /**
     * Daftar user PPP + peta harga profil sekaligus dalam SATU koneksi ROS
     * (`commBatch`).
     */
    suspend fun pppSecretsWithPrices(session: RouterSession): Pair<List<PppSecret>, Map<String, Int>> {
        val api = client.ensure(session)
        val (secRes, profRes) = api.commBatch(
            listOf(
                RosCommand("/ppp/secret/print", listOf(".proplist" to ".id,name,password,profile,service,local-address,remote-address,comment,disabled")),
                RosCommand("/ppp/profile/print", listOf(".proplist" to "name,comment")),
            )
        )
        val rows = secRes.rows.map { PppSecret.from(it) }
        val prices = profRes.rows.mapNotNull { row ->
            val name = row["name"] ?: return@mapNotNull null
            name to profilePrice(row["comment"].orEmpty())
        }.toMap()
        return rows to prices
    }

    /** Satu langkah diagnostik: judul, berhasil atau tidak, dan detailnya. */
    data class DiagStep(val title: String, val ok: Boolean, val detail: String)

    /** Hasil pemasangan isolir: berhasil atau tidak, daftar pesan, dan status akhir. */
    data class IsolirInstallResult(
        val ok: Boolean,
        val messages: List<String>,
        val status: IsolirSetupStatus,
    )

    /**
     * ipHint is null when RemoteIp.suggest has no suggestion.
     */
    data class PppFormMeta(
        val profiles: List<String>,
        val ipHint: RemoteIpHint?,
    )

    /**
     * Every default is false, empty or 0, so the base value in isolirSetupStatus reports nothing
     * installed until a check fills it in.
     */
    data class IsolirSetupStatus(
        val proxyMenuReady: Boolean = false,
        val profileName: String = "",
        val profileHasScripts: Boolean = false,
        val isolatedIpCount: Int = 0,
        val proxyEnabled: Boolean = false,
        val proxyPort: Int = 0,
        val denyAccess: Boolean = false,
        val natRule: Boolean = false,
        val errorHtmlPushed: Boolean = false,
    ) {
        val profileReady get() = profileName.isNotBlank() && profileHasScripts
        /**
         * A proxy counts as ready only when it is enabled and has a positive port.
         */
        val proxyReady get() = proxyEnabled && proxyPort > 0
        /**
         * proxyMenuReady and isolatedIpCount do not affect readiness, and ok is simply this value.
         * Example: only natRule false gives the detail "Belum siap: NAT redirect".
         */
        val fullyInstalled get() = profileReady && proxyReady && denyAccess && natRule && errorHtmlPushed
        val ok get() = fullyInstalled
        /** Ringkasan untuk layar: komponen yang belum siap, atau "siap" bila semua terpasang. */
        val detail get() = if (fullyInstalled) "Semua komponen isolir siap" else "Belum siap: " + listOfNotNull(
            "profile isolir + skrip".takeIf { !profileReady }, "web proxy".takeIf { !proxyReady },
            "proxy access deny".takeIf { !denyAccess }, "NAT redirect".takeIf { !natRule },
            "halaman isolir".takeIf { !errorHtmlPushed },
        ).joinToString(", ")
    }

}

package com.welnonex.mobile.data

import com.welnonex.mobile.util.IsolirTemplateBuilder
import kotlinx.coroutines.delay

object WelnonexRepository {

    private val client = ApiClient()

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
        val profileName = resolveIsolirProfile(session) ?: "profile-isolir"

        // 1 + 2 — Profile isolir: script on-up & on-down
        val existing = runCatching {
            // If the query throws, the profile is treated as missing and the add branch runs.
            api.comm("/ppp/profile/print", listOf("?name" to profileName)).rows.firstOrNull()
        }.getOrNull()
        if (existing != null) {
            // Unlike the lookups, the set and add calls are not wrapped, so an exception here
            // propagates out of this function.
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
        // The HTML is pushed only when the profile step succeeded. `ok` is never cleared by any
        // later step.
        if (pushHtml && ok) {
            val hotspotName = runCatching {
                // Empty when there is no hotspot or the query fails.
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
                    // Waits two seconds so the router can regenerate webproxy/error.html after
                    // reset-html before the file is looked up again.
                    delay(2000)
                    val exists = api.comm("/file/print", listOf("?name" to "webproxy/error.html")).rows.isNotEmpty()
                    if (exists) api.comm("/file/set", listOf("numbers" to "webproxy/error.html", "contents" to html)).ok
                    else false
                }.getOrDefault(false)
            }
            // Fallback (path error.html):
            if (!htmlPushed) {
                runCatching {
                    // Last attempt at the root path error.html, used when the webproxy path could
                    // not be written.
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
        // Falls back to 8080 when the proxy query throws, returns no row, or the port is missing,
        // unparsable or zero. The NAT rule below redirects to this same port.
        if (proxyPort <= 0) proxyPort = 8080
        // An already enabled proxy is left as is, including its port and cache settings.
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
        // A failed lookup counts as "not present", so the rule is added again. Existence is
        // matched only by the comment text.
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
        // As above, a rule is recognised only by its comment, and a failed query leads to a new
        // add.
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

        val status = isolirSetupStatus(session)
        // Setup dianggap berhasil jika tidak ada langkah yang gagal
        return IsolirInstallResult(log.none { it.startsWith("Gagal") }, log, status)
    }

}

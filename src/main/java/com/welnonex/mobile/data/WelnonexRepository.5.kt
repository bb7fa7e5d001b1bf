package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosResponse
import com.welnonex.mobile.api.RouterOsApi

class WelnonexRepository {

    companion object {
        private val client = ApiClient()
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
        val lockpart = if (lockUser == "yes") {
            "; [:local mac \$\"mac-address\"; /ip hotspot user set mac-address=\$mac [find where name=\$user]]"
        } else ""
        // The backslash-escaped dollar signs stay literal, so RouterOS expands those variables at
        // login, while price, validity and name are filled in here.
        var scr = "; :local mac \$\"mac-address\"; :local time [/system clock get time ]; " +
            "/system script add name=\"\$date-|-\$time-|-\$user-|-$price-|-\$address-|-\$mac-|-$validity-|-$name" +
            "-|-\$comment\" owner=\"\$month\$year\" source=\$date comment=welnonex"
        var onLogin = buildOnLogin(expMode, price, validity, sellingPrice, lockUser)
        // Only "remc" and "ntfc" append the sales-record script. Any mode not listed keeps the
        // buildOnLogin output unchanged.
        when (expMode) {
            "remc" -> { onLogin += scr; onLogin += lockpart + "}}" }
            "ntfc" -> { onLogin += scr; onLogin += lockpart + "}}" }
            "rem", "ntf" -> onLogin += lockpart + "}}"
            "0" -> onLogin = if (price.isNotBlank()) ":put (\",,$price,,,noexp,$lockUser,\")" + lockpart else ""
        }
        // The notify modes ("ntf", "ntfc") cap uptime at 1s instead of removing the user.
        val bgService = buildBgService(name, if (expMode != "ntf" && expMode != "ntfc") "remove" else "set limit-uptime=1s")
        return onLogin to bgService
    }

    /** Monitor Profile: start-time & interval acak. */
    private fun randomSchedulerTime(): Pair<String, String> {
        val hh = (1..5).random()
        val mm = (10..59).random()
        val ss = (10..59).random()
        val ss2 = (10..59).random()
        // Minutes and seconds start at 10 so they always have two digits, and the hour is a single
        // digit padded with "0". For example hh=3, mm=15, ss=42 gives "03:15:42".
        val start = "0$hh:$mm:$ss"
        // The interval ranges from 00:02:10 to 00:02:59.
        return start to "00:02:$ss2"
    }

    /** Tambah profile user hotspot + scheduler monitornya. */
    suspend fun addUserProfile(
        session: RouterSession, name: String, sharedUsers: String, rateLimit: String,
        expMode: String, validity: String, gracePeriod: String, price: String, sellingPrice: String,
        lockUser: String, addressPool: String, parentQueue: String,
    ): Pair<Boolean, String> {
        val api: RouterOsApi = client.ensure(session)
        val scripts = buildProfileScripts(name, expMode, price, validity, sellingPrice, lockUser)
        val onLogin = scripts.first
        val bgExpire = scripts.second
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
        // The scheduler is only added once the profile exists.
        if (!r.ok) return false to ("Gagal membuat profile: " + (r.traps.firstOrNull() ?: "router menolak"))

        // Monitor Profile (scheduler pemantau masa berlaku)
        if (expMode != "0") {
            val (start, interval) = randomSchedulerTime()
            api.comm("/system/scheduler/add", listOf(
                "name" to name, "start-time" to start, "interval" to interval,
                "on-event" to bgExpire, "disabled" to "no", "comment" to "Monitor Profile $name",
            ))
        }
        return true to "Profile $name dibuat"
    }

}

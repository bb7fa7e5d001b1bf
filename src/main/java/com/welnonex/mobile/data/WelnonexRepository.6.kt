package com.welnonex.mobile.data

import com.welnonex.mobile.util.RosDate
import java.util.Locale

class WelnonexRepository {

    companion object {
        private val client = ApiClient()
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
        val bySchName = api.comm("/system/scheduler/print", listOf("?name" to oldName)).rows
        if (bySchName.isNotEmpty()) schId = bySchName[0][".id"]
        else api.comm("/system/scheduler/print", listOf("?name" to name)).rows.firstOrNull()?.get(".id").also { if (!it.isNullOrBlank()) schId = it }
        if (expMode == "0") {
            if (!schId.isNullOrBlank()) api.comm("/system/scheduler/remove", listOf(".id" to schId!!))
            return true to "Profile $name disimpan"
        }
        val (start, interval) = randomSchedulerTime()
        val valueschd = listOf(
            "name" to name,
            "start-time" to start,
            "interval" to interval,
            "on-event" to bgService,
            "disabled" to "no",
            "comment" to "Monitor Profile $name"
        )
        if (schId.isNullOrBlank()) api.comm("/system/scheduler/add", valueschd)
        else api.comm("/system/scheduler/set", listOf(".id" to schId!!) + valueschd)
        return true to "Profile $name disimpan"
    }

    /**
     * On-login profile script.
     * Placeholder $ diganti § supaya tidak di-treat Kotlin templating (dibalik di akhir).
     */
    private fun buildOnLogin(
        mode: String, price: String, validity: String, sellingPrice: String, lockCode: String
    ): String {
        val p = if (price.isBlank()) "0" else price
        val sp = if (sellingPrice.isNotBlank()) sellingPrice else "0"
        // rantai :if untuk mengisi month bila tanggal router berformat ISO
        val setY = isoMonthChain()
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
        val months = RosDate.MONTH_ABBR.joinToString(",") { "\"$it\"" }
        val raw = ":local dateint do={:local dpos [:find \u00A7d \"/\"];:if ([:typeof \u00A7dpos] = \"num\") do={:local montharray ( $months );:local days [ :pick \u00A7d 4 6 ]; :local month [ :pick \u00A7d 0 3 ]; :local year [ :pick \u00A7d 7 11 ];:local monthint ([ :find \u00A7montharray \u00A7month]); :local month (\u00A7monthint + 1);:if ( [len \u00A7month] = 1) do={:local zero (\"0\");:return [:tonum (\"\u00A7year\u00A7zero\u00A7month\u00A7days\")];} else={:return [:tonum (\"\u00A7year\u00A7month\u00A7days\")];}} else={:local y [:tonum [:pick \u00A7d 0 4]]; :local mo [:tonum [:pick \u00A7d 5 7]]; :local da [:tonum [:pick \u00A7d 8 10]];:return (\u00A7y * 10000 + \u00A7mo * 100 + \u00A7da);}}; :local timeint do={ :local hours [ :pick \u00A7t 0 2 ]; :local minutes [ :pick \u00A7t 3 5 ]; :return (\u00A7hours * 60 + \u00A7minutes) ; }; :local date [ /system clock get date ]; :local time [ /system clock get time ]; :local today [\u00A7dateint d=\u00A7date] ; :local curtime [\u00A7timeint t=\u00A7time] ; :foreach i in [ /ip hotspot user find where profile=\"$name\" ] do={ :local comment [ /ip hotspot user get \u00A7i comment]; :local name [ /ip hotspot user get \u00A7i name]; :local expd 0; :local gettime \"\"; :local c10 [:pick \u00A7comment 0 10]; :if ([:pic \u00A7comment 3] = \"/\" and [:pic \u00A7comment 6] = \"/\") do={:set expd [\u00A7dateint d=\u00A7comment]; :set gettime [:pic \u00A7comment 12 20]; }; :if ([:pic \u00A7comment 4] = \"-\" and [:pic \u00A7comment 7] = \"-\") do={:set expd [\u00A7dateint d=\u00A7c10]; :set gettime [:pic \u00A7comment 11 19]; }; :if (\u00A7expd > 0) do={:local expt [\u00A7timeint t=\u00A7gettime] ; :if ((\u00A7expd < \u00A7today and \u00A7expt < \u00A7curtime) or (\u00A7expd < \u00A7today and \u00A7expt > \u00A7curtime) or (\u00A7expd = \u00A7today and \u00A7expt < \u00A7curtime)) do={ [ /ip hotspot user $mode \u00A7i ]; [ /ip hotspot active remove [find where user=\u00A7name] ];}}; }"
        return raw.replace("§", "\$")
    }

    suspend fun activeUsers(session: RouterSession): List<ActiveUser> =
        client.ensure(session).comm("/ip/hotspot/active/print").rows.map { ActiveUser.from(it) }

}

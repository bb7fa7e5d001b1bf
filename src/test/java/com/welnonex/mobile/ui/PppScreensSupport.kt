package com.welnonex.mobile.ui

import RouterOsStub
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SimpleCrypto
import com.welnonex.mobile.data.WelnonexRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * Setup shared by the PPP, billing and accounting screen tests: a router stand-in seeded with PPP
 * profiles, secrets carrying [Due:]/[Price:]/[Paid:] tags, an active session and PPP sales scripts
 * of this month, selected in AppState.
 */
object PppScreensSupport {
    private fun fmt(p: String) = SimpleDateFormat(p, Locale.US).format(Date())
    val month get() = fmt("yyyy-MM")
    val day get() = fmt("d").toInt()
    private val owner get() = fmt("MMM").lowercase(Locale.US) + fmt("yyyy")

    /** budi is due today, sari has paid this month, andi was due on the 1st (grace 0: late from the 2nd). */
    private fun seed() = """
        /interface name=ether2 type=ether
        /interface name=pppoe-server1 type=pppoe-server interface=ether2 max-mtu=1480 max-mru=1480
        /ppp/profile name=paket-10M local-address=10.10.10.1 remote-address=ppp-pool rate-limit=10M/10M comment=[Price:150000]
        /ppp/profile name=profile-isolir local-address=10.10.10.1 rate-limit=128k/128k
        /ppp/secret name=budi password=b1 service=pppoe profile=paket-10M local-address=10.10.10.1 remote-address=10.10.10.2 comment="[Due:${"%02d".format(day)}] [Price:150000] 081234567890"
        /ppp/secret name=sari password=s1 service=pppoe profile=paket-10M comment="[Paid:$month] [Due:20] 085711112222"
        /ppp/secret name=andi password=a1 service=pppoe profile=paket-10M comment=[Due:01]
        /ppp/active name=budi service=pppoe caller-id=AA:BB:CC:DD:EE:10 address=10.10.10.2 uptime=2d4h13m5s
        /system/script name=Auto-Isolir-Billing source=":local grace 0;"
        /system/script name="PPP_|_${fmt("dd/MM/yyyy")}_|_09:12:44_|_sari_|_150000_|_admin_|_session_|_paket-10M_|_welnonex" owner=$owner comment=welnonex-ppp
        /system/script name="PPP_|_${fmt("dd/MM/yyyy")}_|_10:00:00_|_andi_|_150000_|_admin_|_session_|_paket-10M_|_welnonex" owner=$owner comment=welnonex-ppp
    """.trimIndent()

    /** Starts the seeded router and selects it in AppState (initialised once per JVM). */
    fun start(): RouterOsStub {
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AppState.init(app)
        val until = System.currentTimeMillis() + 20_000
        while (!AppState.ready && System.currentTimeMillis() < until) Thread.sleep(50)
        val router = RouterOsStub.start(0, "admin", "pw", seed())
        val s = RouterSession(name = "stub", host = "127.0.0.1", port = router.port(), user = "admin", password = SimpleCrypto.encrypt("pw"))
        AppState.upsertSession(s)
        AppState.selectSession(s)
        // A cold JVM is slow at the first login; it is made here, before a screen's first load.
        runBlocking { repeat(2) { if (runCatching { WelnonexRepository.api(s) }.isSuccess) return@runBlocking } }
        return router
    }

    /** Rows of [menu] as the router holds them now, read over a connection of their own. */
    fun rows(router: RouterOsStub, menu: String): List<Map<String, String>> = runBlocking {
        val api = RouterOsApi("127.0.0.1", "admin", "pw", router.port(), 3000)
        check(api.connect())
        try { api.comm("$menu/print").rows } finally { api.close() }
    }

    fun secret(router: RouterOsStub, name: String) = rows(router, "/ppp/secret").single { it["name"] == name }
}

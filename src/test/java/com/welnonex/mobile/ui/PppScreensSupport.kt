package com.welnonex.mobile.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The router of the PPP, billing and accounting screen tests: PPP profiles, secrets carrying
 * [Due:]/[Price:]/[Paid:] tags, an active session and PPP sales scripts of this month.
 */
object PppScreensSupport {
    private fun fmt(p: String) = SimpleDateFormat(p, Locale.US).format(Date())
    val month get() = fmt("yyyy-MM")
    val day get() = fmt("d").toInt()
    private val owner get() = fmt("MMM").lowercase(Locale.US) + fmt("yyyy")

    /** budi is due today, sari has paid this month, andi was due on the 1st (grace 0: late from the 2nd). */
    fun seed() = """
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
}

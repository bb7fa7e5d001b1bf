/*
 * Runs WelnonexRepository's router jobs against a RouterOsStub server and reads the results back
 * through the repository or through raw api(s).comm calls. session() seeds each server with an
 * identity, a hotspot server and the test's extra lines, and keeps it in router so the @After hook
 * can stop it. fmt builds the expected dates, months and script owners from the Date the test
 * took, so they match what the repository writes on the same day.
 */
package com.welnonex.mobile.data

import RouterOsStub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's router jobs, run against the router stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RouterRepositoryTest {
    private val r = WelnonexRepository
    private val now = Date()
    private fun fmt(p: String) = SimpleDateFormat(p, Locale.US).format(now)
    /**
     * owner is the lowercase month abbreviation followed by the year, as in jan2000 for January
     * 2000, the form sales scripts carry in their owner field.
     */
    private val owner = fmt("MMM").lowercase(Locale.US) + fmt("yyyy")
    private val month = fmt("yyyy-MM")
    private var router: RouterOsStub? = null

    private fun session(seed: String = "", pw: String = "pw"): RouterSession {
        // Only user admin with password pw exists, so any other pw gives a session whose login is
        // refused.
        val stub = RouterOsStub.start(0, "admin", "pw", "/system/identity name=R1\n/ip/hotspot name=hotspot1\n$seed")
        router = stub
        return RouterSession(name = "stub", host = "127.0.0.1", port = stub.port(), user = "admin", password = SimpleCrypto.encrypt(pw))
    }

    @After
    fun stop() { router?.stop() }

    @Test
    fun hotspotUsersAddListRemove() = runBlocking {
        val s = session()
        assertTrue(r.addUser(s, "hotspot1", "v1", "v1", "default", "1h", "", "batch").first)
        assertTrue(r.addUser(s, "all", "u2", "secret", "default", "", "0", "langganan").first)
        val users = r.users(s)
        // The comments come back as the last addUser argument with a prefix, vc- for the first
        // user and up- for the second, in the order the users were added.
        assertEquals(listOf("vc-batch", "up-langganan"), users.map { it.comment })
        assertEquals("1h", users[0].limitUptime)
        assertTrue(r.removeUsers(s, users.map { it.id }).ok)
        assertTrue(r.users(s).isEmpty())
    }

    @Test
    fun profileWithOnLoginScriptAndMonitorScheduler() = runBlocking {
        val s = session()
        assertTrue(r.addUserProfile(s, "1jam", "1", "2M/2M", "remc", "1h", "", "3000", "4000", "no", "", "").first)
        val onLogin = r.userProfiles(s).single { it.name == "1jam" }.onLogin
        // The :put line lists the profile settings separated by commas, and each login is recorded
        // as a script whose -|- name holds price, address, MAC, uptime limit, profile and comment.
        assertTrue(onLogin.startsWith(":put (\",remc,3000,1h,4000,,no,\")"))
        assertTrue(onLogin.contains("-|-3000-|-\$address-|-\$mac-|-1h-|-1jam-|-\$comment\" owner=\"\$month\$year\" source=\$date comment=welnonex"))
        assertFalse(onLogin.contains("§"))
        val sch = r.schedulers(s).single()
        // Adding the profile also creates exactly one enabled scheduler, which removes hotspot
        // users of that profile.
        assertEquals("Monitor Profile 1jam" to false, sch.comment to sch.disabled)
        assertTrue(sch.onEvent.contains("/ip hotspot user find where profile=\"1jam\"") && sch.onEvent.contains("[ /ip hotspot user remove \$i ]"))
    }

    @Test
    fun pppSecretEditIsolateRestoreAndPay() = runBlocking {
        val s = session("/ppp/profile name=paket comment=[Price:150000]\n/ppp/profile name=profile-isolir\n/ppp/active name=budi address=10.10.10.5\n")
        assertTrue(r.addPppSecret(s, "budi", "x", "paket", "", "Budi", "10.0.0.1", "10.10.10.5", dueDay = 5).first)
        assertEquals("10.10.10.6", r.pppFormMeta(s).ipHint?.suggestion)
        val id = r.pppSecrets(s).single().id
        assertTrue(r.editPppSecret(s, id, "budi", "y", "pppoe", "paket", "10.0.0.1", "10.10.10.5", "-6.2,106.8", 5, "Budi").first)
        // The comment holds the due tag, then the name, then the coordinates in angle brackets, so
        // day 5 becomes [Due:05].
        assertEquals("[Due:05] Budi <-6.2,106.8>", r.pppSecrets(s).single().comment)

        assertTrue(r.moveToIsolir(s, id, "paket").first)
        val iso = r.pppSecrets(s).single()
        // Isolation switches to profile-isolir, clears both addresses, drops the active session
        // and puts the old remote address on the Isolir list.
        assertEquals(listOf("profile-isolir", "", ""), listOf(iso.profile, iso.localAddress, iso.remoteAddress))
        assertTrue(r.pppActive(s).isEmpty())
        assertEquals(listOf("10.10.10.5"), r.api(s).comm("/ip/firewall/address-list/print", listOf("?list" to "Isolir")).strings("address"))

        assertTrue(r.restoreFromIsolir(s, id).first)
        val back = r.pppSecrets(s).single()
        assertEquals(listOf("paket", "10.0.0.1", "10.10.10.5", "[Due:05] Budi <-6.2,106.8>"),
            listOf(back.profile, back.localAddress, back.remoteAddress, back.comment))

        assertTrue(r.markPppPaid(s, back).first)
        // Payment puts [Paid:yyyy-MM] of this month in front of the comment and writes a
        // welnonex-ppp script carrying the owner value, which reads back as a 150000 payment.
        assertEquals("[Paid:$month] [Due:05] Budi <-6.2,106.8>", r.pppSecrets(s).single().comment)
        val sale = r.api(s).comm("/system/script/print", listOf("?comment" to "welnonex-ppp")).rows.single()
        assertTrue(sale["name"]!!.startsWith("PPP_|_${fmt("dd/MM/yyyy")}_|_"))
        assertEquals(owner, sale["owner"])
        val paid = r.pppPaymentsDariRouter(s, month).single()
        assertEquals(listOf("budi", 150000, month, fmt("yyyy-MM-dd"), true),
            listOf(paid.customer, paid.amount, paid.period, paid.date, paid.fromRouter))
    }

    @Test
    fun salesScriptsMakeTheReports() = runBlocking {
        val today = fmt("yyyy-MM-dd")
        val ppp = "PPP_|_${fmt("dd/MM/yyyy")}_|_09:00:00_|_budi_|_150000_|_admin"
        val s = session("""
            /system/script name="$today-|-10:00:00-|-u1-|-3000-|-ip-|-mac-|-1h-|-1jam-|-vc-a" owner=$owner source=$today comment=welnonex
            /system/script name="2000-01-02-|-11:00:00-|-u2-|-5000-|-ip-|-mac-|-1d-|-1hari-|-up-b" owner=$owner source=2000-01-02 comment=welnonex
            /system/script name="2000-01-01-|-12:00:00-|-u3-|-7000-|-ip-|-mac-|-1d-|-1hari-|-up-c" owner=jan2000 source=2000-01-01 comment=welnonex
            /system/script name="${ppp}_|_session_|_paket_|_welnonex" owner=$owner source=$today comment=welnonex-ppp
            /system/script name="${ppp}2_|_session_|_paket_|_welnonex" owner=$owner source=2000-01-02 comment=welnonex-ppp
        """.trimIndent() + "\n")
        // sellingReport picks scripts by owner, not by the date in their name. This month sums
        // 3000 + 5000 = 8000 even though one script is dated 2000-01-02, and 2000-01 finds only
        // the jan2000 script, at 7000.
        assertEquals(8000, r.sellingReport(s, month).sumOf { it.priceInt })
        assertEquals(7000, r.sellingReport(s, "2000-01").sumOf { it.priceInt })
        // The figures follow the seed: 3000 for the hotspot sale with today's source, 8000 for the
        // month's two, 150000 for the PPP script with today's source, and 300000 for both PPP
        // scripts, which are not merged here.
        assertEquals(IncomeSummary(3000, 8000, 150000, 300000), r.incomeSummary(s))
        // Two router records of one payment (same date, time, user and amount) give one record.
        assertEquals(1, r.pppPaymentsDariRouter(s, month).size)
    }

    @Test
    fun billingAutomationInstallsScriptAndDailyScheduler() = runBlocking {
        val s = session()
        assertTrue(r.installBillingAutomation(s, 5).first)
        // A second install with grace 4 replaces the first, so status shows grace 4 and single()
        // finds one script and one scheduler.
        assertTrue(r.installBillingAutomation(s, 4).first)
        val st = r.billingAutomationStatus(s)
        assertEquals(listOf(true, 4, true, "1d"), listOf(st.scriptInstalled, st.gracePeriod, st.schedulerExists, st.schedulerInterval))
        val src = r.api(s).comm("/system/script/print", listOf("?name" to "Auto-Isolir-Billing")).rows.single()["source"]!!
        assertTrue(src.startsWith(":local grace 4;\n:local date [/system clock get date];") && !src.contains("§"))
        assertEquals("00:05:00", r.schedulers(s).single().startTime)
    }

    @Test
    fun deepCheckPassesAndStopsAtAWrongPassword() = runBlocking {
        val good = r.deepCheck(session())
        // The message lists every step as title=ok, so a failing step is named.
        assertTrue(good.joinToString { it.title + "=" + it.ok }, good.all { it.ok })
        assertEquals("7.16.2 (stable)", good.single { it.title == "Versi RouterOS" }.detail)
        // The policy shown is the one of the logged-in user's group (full), not of group read.
        assertTrue(good.single { it.title.startsWith("Group RouterOS") }.detail.contains("read,write,policy,test"))
        // The first server must be stopped here because router keeps only the latest one started.
        stop()
        val bad = session(pw = "salah")
        val steps = r.deepCheck(bad)
        assertFalse(steps.single { it.title == "Login RouterOS (user admin, port ${bad.port})" }.ok)
        // A refused login ends the check before the version step.
        assertTrue(steps.none { it.title == "Versi RouterOS" })
    }

    @Test
    fun dashboardBundleReadsIdentityAndVersion() = runBlocking {
        val info = r.dashboardBundle(session("/ip/hotspot/user name=u1 password=u1\n")).info
        // usersCount is the string "1", from the one seeded hotspot user.
        assertEquals(listOf("R1", "7.16.2 (stable)", "1"), listOf(info.identity, info.version, info.usersCount))
    }
}

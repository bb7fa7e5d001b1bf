package com.welnonex.mobile.ui

import RouterOsStub
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Shared setup of the PPP, report, billing and backup screen tests: a Compose host, AppState loaded
 * from the test app's Prefs and a router stand-in on 127.0.0.1 selected as the active router.
 */
abstract class PppReportScreensSupport {
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private var router: RouterOsStub? = null
    private var check: RouterOsApi? = null
    private var session: RouterSession? = null
    private val shown = mutableStateOf(true)

    private val now = Date()
    fun fmt(pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(now)
    /** This month as "yyyy-MM", and as the owner the router's sales scripts carry ("mar2025"). */
    val month = fmt("yyyy-MM")
    val owner = fmt("MMM").lowercase(Locale.US) + fmt("yyyy")

    /** Waits until the app's router connection is free and bound to [s]. */
    private fun freeConnection(s: RouterSession, timeoutMs: Long) =
        compose.waitUntil(timeoutMs) { runBlocking { withTimeoutOrNull(300) { WelnonexRepository.api(s) } } != null }

    /** Shows [content] until the test ends. */
    fun show(content: @Composable () -> Unit) = compose.setContent { if (shown.value) content() }

    /**
     * Takes the screen away, then waits until the app's one router connection is free again: a
     * router call still running when the screen went away resumes on the test's dispatcher, which
     * stops with the test, and would otherwise keep that connection locked for the next test.
     */
    @After
    fun stopRouter() {
        shown.value = false
        session?.let { freeConnection(it, 10_000) }
        check?.close(); router?.stop()
    }

    fun appReady() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // AppState.init schedules the sync worker, which needs a WorkManager.
        if (!AppState.ready) WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AppState.init(app)
        compose.waitUntil(10_000) { AppState.ready }
    }

    /** Starts the stand-in with [seed], selects it as the app's router and signs the owner in (PIN 0000). */
    fun routerSession(seed: String = ""): RouterSession {
        appReady()
        val stub = RouterOsStub.start(0, "admin", "pw", "/system/identity name=R1\n$seed")
        router = stub
        val s = RouterSession(name = "stub", host = "127.0.0.1", port = stub.port(), user = "admin",
            password = SimpleCrypto.encrypt("pw"), version = "7.16.2")
        session = s
        AppState.upsertSession(s)
        AppState.selectSession(s)
        check(runBlocking { AppState.masuk(null, "0000") })
        freeConnection(s, 30_000)
        return s
    }

    /** Runs [command] on the router over a connection of the test's own (not the app's). */
    fun routerCmd(command: String, vararg args: Pair<String, String>) = runBlocking {
        val api = check ?: RouterOsApi("127.0.0.1", "admin", "pw", router!!.port(), 3000).also { it.connect(); check = it }
        api.comm(command, args.toList())
    }

    /** Rows of a router menu, read over the test's own connection. */
    fun rows(menu: String, vararg query: Pair<String, String>): List<Map<String, String>> = routerCmd("$menu/print", *query).rows

    fun waitRows(menu: String, vararg query: Pair<String, String>, until: (List<Map<String, String>>) -> Boolean) =
        compose.waitUntil(10_000) { until(rows(menu, *query)) }

    /** Waits until [text] shows, scrolling the screen's list or form to it when it is below the fold. */
    fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    /** Scrolls the screen's scrollable list or form until [text] shows. */
    fun scrollTo(text: String) { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }

    /** Scrolls to [text] and clicks it. */
    fun scrollClick(text: String) {
        scrollTo(text)
        compose.onNode(hasText(text) and !hasAnyAncestor(isDialog())).performClick()
    }

    fun dialogButton(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
}

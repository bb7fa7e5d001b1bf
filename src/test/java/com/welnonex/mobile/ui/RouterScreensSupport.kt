package com.welnonex.mobile.ui

import RouterOsStub
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SimpleCrypto
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.connectionFree
import com.welnonex.mobile.forgetFileProviderRoots
import com.welnonex.mobile.wakeComposeDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** How long a screen test waits for the app; a cold JVM takes a while for the first screen. */
const val WAIT = 30_000L

/**
 * Shared setup of the screen tests: a Compose host, AppState loaded from the test app's Prefs and
 * a router stand-in on 127.0.0.1 selected as the active router.
 */
abstract class RouterScreensSupport {
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            forgetFileProviderRoots()
            wakeComposeDispatcher()
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private var router: RouterOsStub? = null
    private var check: RouterOsApi? = null
    private var session: RouterSession? = null
    private val shown = mutableStateOf(true)

    /** Shows [content] until the test ends. */
    fun show(content: @Composable () -> Unit) = compose.setContent { if (shown.value) content() }

    /** Shows the screen on top of AppState's navigation stack, as the app's screen router does. */
    fun showStack(screens: @Composable (Screen) -> Unit) = show { screens(AppState.current) }

    /**
     * Takes the screen away and waits until the app's one router connection is free: a router call
     * still running at the end would resume on the test's dispatcher, which stops with the test,
     * and keep that connection locked for the next test.
     */
    @After
    fun stopRouter() {
        shown.value = false
        if (router != null) (session ?: AppState.selected)?.let { s -> compose.waitUntil(WAIT) { connectionFree(s) } }
        check?.close(); router?.stop()
    }

    fun appReady() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // AppState.init schedules the sync worker, which needs a WorkManager.
        if (!AppState.ready) WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AppState.init(app)
        compose.waitUntil(WAIT) { AppState.ready }
    }

    /** Starts the router stand-in (user admin, password pw) with [seed]; it stops when the test ends. */
    fun startStub(seed: String): RouterOsStub = RouterOsStub.start(0, "admin", "pw", seed).also { router = it }

    /** Starts the stand-in with [seed] and selects it as the app's router. */
    open fun routerSession(seed: String = ""): RouterSession =
        useRouter("/system/identity name=R1\n/ip/hotspot name=hotspot1\n$seed") { it.copy(hotspotName = "WarungNet") }

    /** Starts the stand-in with the whole [seed] and selects it, as [adjust] leaves the session, as the app's router. */
    fun useRouter(seed: String, adjust: (RouterSession) -> RouterSession = { it }): RouterSession {
        appReady()
        val stub = startStub(seed)
        val s = adjust(RouterSession(name = "stub", host = "127.0.0.1", port = stub.port(), user = "admin",
            password = SimpleCrypto.encrypt("pw")))
        session = s
        AppState.upsertSession(s)
        AppState.selectSession(s)
        // The first login in a fresh JVM is slow while classes load; it is made here, before a
        // screen's first load could run into the connect timeout.
        runBlocking { repeat(2) { if (runCatching { WelnonexRepository.api(s) }.isSuccess) return@runBlocking } }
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
        compose.waitUntil(WAIT) { until(rows(menu, *query)) }

    /** Waits until [what] holds; on a timeout the failure carries what the screen showed. */
    fun waitFor(what: () -> Boolean) = try {
        compose.waitUntil(WAIT) { what() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("${e.message}; on screen:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    /** Waits for a node with [text]. */
    open fun waitText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

package com.welnonex.mobile.ui

import RouterOsStub
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SimpleCrypto
import com.welnonex.mobile.data.WelnonexRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Shared setup of the screen tests: a Compose host, AppState loaded from the test app's Prefs and
 * a router stand-in on 127.0.0.1 selected as the active router.
 */
const val WAIT = 30_000L

abstract class RouterScreensSupport {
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

    /**
     * Takes the screen away and waits until the app's one router connection is free: a router call
     * still running at the end would resume on the test's dispatcher, which stops with the test,
     * and keep that connection locked for the next test.
     */
    @After
    fun stopRouter() {
        shown.value = false
        session?.let { s -> compose.waitUntil(WAIT) { runBlocking { withTimeoutOrNull(300) { WelnonexRepository.api(s) } } != null } }
        check?.close(); router?.stop()
    }

    fun appReady() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // AppState.init schedules the sync worker, which needs a WorkManager.
        if (!AppState.ready) WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AppState.init(app)
        compose.waitUntil(WAIT) { AppState.ready }
    }

    /** Starts the stand-in with [seed] and selects it as the app's router. */
    fun routerSession(seed: String = ""): RouterSession {
        appReady()
        val stub = RouterOsStub.start(0, "admin", "pw", "/system/identity name=R1\n/ip/hotspot name=hotspot1\n$seed")
        router = stub
        val s = RouterSession(name = "stub", host = "127.0.0.1", port = stub.port(), user = "admin",
            password = SimpleCrypto.encrypt("pw"), hotspotName = "WarungNet")
        session = s
        AppState.upsertSession(s)
        AppState.selectSession(s)
        // The first login in a fresh JVM is slow while classes load; it is made here, before a
        // screen's first load could run into the connect timeout.
        runBlocking { repeat(2) { if (runCatching { WelnonexRepository.api(s) }.isSuccess) return@runBlocking } }
        return s
    }

    /** Rows of a router menu, read over a connection of the test's own (not the app's). */
    fun rows(menu: String, vararg query: Pair<String, String>): List<Map<String, String>> = runBlocking {
        val api = check ?: RouterOsApi("127.0.0.1", "admin", "pw", router!!.port(), 3000).also { it.connect(); check = it }
        api.comm("$menu/print", query.toList()).rows
    }

    /** Waits for a node with [text]; a cold JVM takes a while for the first screen. */
    fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(WAIT) { runCatching { compose.onNodeWithText(text, substring).assertExists() }.isSuccess }

    fun waitRows(menu: String, vararg query: Pair<String, String>, until: (List<Map<String, String>>) -> Boolean) =
        compose.waitUntil(WAIT) { until(rows(menu, *query)) }

    /** Shows the screen on top of AppState's navigation stack, as the app's screen router does. */
    fun showStack(screens: @Composable (Screen) -> Unit) = compose.setContent { if (shown.value) screens(AppState.current) }
}

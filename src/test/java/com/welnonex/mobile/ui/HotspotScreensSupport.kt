package com.welnonex.mobile.ui

import RouterOsStub
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.data.HotspotUser
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SimpleCrypto
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.util.UserRole
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The hotspot and router-tool screens against the router stand-in seeded with stubs/router-seed.txt
 * (users, profiles, leases, interfaces, a Quick Print template), selected as the app's router with
 * the admin owner signed in.
 */
abstract class HotspotScreensSupport {
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    lateinit var router: RouterOsStub
    lateinit var session: RouterSession

    @Before
    fun startRouter() {
        router = RouterOsStub.start(0, "admin", "pw", File("stubs/router-seed.txt").readText())
        session = RouterSession(name = "stub", host = "127.0.0.1", port = router.port(), user = "admin", password = SimpleCrypto.encrypt("pw"))
        // The owner account made on first start is an admin with PIN 0000; an admin passes the PIN gates.
        if (AppState.currentUser?.role != UserRole.ADMIN) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // AppState.init schedules the sync worker, which needs a WorkManager.
            if (!AppState.ready) WorkManagerTestInitHelper.initializeTestWorkManager(app)
            AppState.init(app)
            compose.waitUntil(10_000) { AppState.ready }
            runBlocking { AppState.masuk(null, "0000") }
        }
        AppState.upsertSession(session)
        AppState.selectSession(session)
    }

    @After
    fun stopRouter() {
        WelnonexRepository.disconnect()
        router.stop()
    }

    fun users(): List<HotspotUser> = runBlocking { WelnonexRepository.users(session) }

    /** Rows of a print command, read over a connection of its own. */
    fun rows(command: String): List<Map<String, String>> = runBlocking {
        val api = RouterOsApi("127.0.0.1", "admin", "pw", router.port(), 3000)
        try { api.connect(); api.comm(command).rows } finally { api.close() }
    }

    fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000) { what() }

    fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

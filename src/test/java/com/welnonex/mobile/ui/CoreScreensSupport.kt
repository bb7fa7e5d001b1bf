package com.welnonex.mobile.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SimpleCrypto
import com.welnonex.mobile.util.UserRole
import kotlinx.coroutines.runBlocking
import org.junit.Before

/**
 * Shared setup of the Login, Sessions, Dashboard and Settings tests: the shared screen setup with a
 * test WorkManager, the app state loaded with no router and nobody logged in.
 */
abstract class CoreScreensSupport : RouterScreensSupport() {
    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    /** AppState ready, no saved router, nobody logged in, admin login hotspotku / hotspotku. */
    protected fun freshApp() {
        AppState.init(app)
        compose.waitUntil(WAIT) { AppState.ready }
        AppState.keluar()
        AppState.goToSessions()
        AppState.sessions.forEach { AppState.removeSession(it) }
        runBlocking { AppState.prefs!!.saveAdmin("hotspotku", "hotspotku") }
        AppState.setAdminFromBackup("hotspotku", SimpleCrypto.encrypt("hotspotku"))
    }

    /** The PIN user "Uji Admin" (PIN 1357), added once. */
    protected fun adminUser() = runBlocking {
        AppState.tambahPengguna("Uji Admin", "1357", UserRole.ADMIN)
        AppState.users.first { it.nama == "Uji Admin" }
    }

    /** Logged in as "Uji Admin". */
    protected fun loginAdmin() = runBlocking { check(AppState.masuk(adminUser().id, "1357")) }

    /** Starts the router stand-in (user admin, password pw) and returns its port. */
    protected fun startRouter(seed: String = ""): Int = startStub(seed).port()

    protected fun session(name: String, port: Int, password: String = "pw") =
        RouterSession(name = name, host = "127.0.0.1", port = port, user = "admin", password = SimpleCrypto.encrypt(password))

    /** True once some node shows [text]. */
    protected fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

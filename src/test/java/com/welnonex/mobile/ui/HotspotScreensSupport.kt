package com.welnonex.mobile.ui

import com.welnonex.mobile.data.HotspotUser
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.util.UserRole
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before

/**
 * The hotspot and router-tool screens against the router stand-in seeded with stubs/router-seed.txt
 * (users, profiles, leases, interfaces, a Quick Print template), selected as the app's router with
 * the admin owner signed in.
 */
abstract class HotspotScreensSupport : RouterScreensSupport() {
    lateinit var session: RouterSession

    @Before
    fun startRouter() {
        session = useRouter(File("stubs/router-seed.txt").readText())
        // The owner account made on first start is an admin with PIN 0000; an admin passes the PIN gates.
        if (AppState.currentUser?.role != UserRole.ADMIN) runBlocking { AppState.masuk(null, "0000") }
    }

    fun users(): List<HotspotUser> = runBlocking { WelnonexRepository.users(session) }
}

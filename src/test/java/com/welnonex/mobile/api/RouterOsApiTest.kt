/*
 * Drives RouterOsApi over a real TCP connection to a RouterOsStub server on loopback, seeded with
 * one hotspot user. The tests check that a refused login leaves no session, that very long words
 * go out and come back whole, count-only replies, recovery after a trap, and that batched replies
 * keep their order. Each test builds its own client through api(), which changes only the
 * password, and the @After hook stops the server so no listener outlives the test.
 */
package com.welnonex.mobile.api

import RouterOsStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The RouterOS API client against the router stand-in on 127.0.0.1. */
class RouterOsApiTest {
    /**
     * Port 0 lets the server take any free port, which is read back through port(); the seed line
     * makes the one user that count-only reports and that the duplicate add runs into.
     */
    private val router = RouterOsStub.start(0, "admin", "rahasia", "/ip/hotspot/user name=u1 password=p1 profile=default\n")

    @After
    fun stop() = router.stop()

    private fun api(pw: String = "rahasia") = RouterOsApi("127.0.0.1", "admin", pw, router.port(), 3000)

    @Test
    fun loginRefusedWithWrongPassword() = runBlocking {
        val api = api("salah")
        assertFalse(api.connect())
        assertNotNull(api.lastError)
        // No half-open session is left to be reused.
        assertFalse(api.isConnected)
    }

    @Test
    fun longWordsQueriesCountsAndTraps() = runBlocking {
        val api = api()
        assertTrue(api.connect())
        // 20 000 characters need the three-byte length prefix both ways.
        val source = "x".repeat(20_000)
        assertTrue(api.comm("/system/script/add", listOf("name" to "s1", "source" to source)).ok)
        val read = api.comm("/system/script/print", listOf("?name" to "s1"))
        assertEquals(source, read.rows.single()["source"])
        // count-only gives its count in the reply's ret value, with no rows.
        assertEquals("1", api.comm("/ip/hotspot/user/print", listOf("count-only" to "")).ret)
        val dup = api.comm("/ip/hotspot/user/add", listOf("name" to "u1", "password" to "x", "profile" to "default"))
        // Adding a name that already exists is answered with a trap, seen here as ok = false.
        assertFalse(dup.ok)
        // The connection stays usable after a trap.
        assertEquals("u1", api.comm("/ip/hotspot/user/print").rows.single()["name"])
        api.close()
    }

    @Test
    fun batchRepliesGoBackToTheirCommands() = runBlocking {
        val api = api()
        assertTrue(api.connect())
        val out = api.commBatch(listOf(
            RosCommand("/ip/hotspot/user/print", listOf("count-only" to "")),
            RosCommand("/nothing/here/print"),
            RosCommand("/system/identity/print"),
        ))
        assertEquals("1", out[0].ret)
        assertFalse(out[1].ok)
        assertTrue(out[2].rows.single().containsKey("name"))
        api.close()
    }
}

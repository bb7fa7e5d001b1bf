/*
 * Checks how ApiClient.ensure chooses the port. A port written into host as host:port wins over a
 * dead stored port and leaves lastResolvedPort null. A bare host with a dead stored port is still
 * reached on the RouterOsStub port, and lastResolvedPort then reports that port.
 */
package com.welnonex.mobile.data

import RouterOsStub
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How ApiClient finds the router's API port. */
class ApiClientPortTest {
    @Test
    fun hostPortFormThenRememberedPortForADeadStoredPort() = runBlocking {
        // A user of its own, so no port remembered by other tests applies.
        val router = RouterOsStub.start(0, "porttest", "pw", null)
        // Binding port 0 and closing the socket at once gives a port that nothing listens on.
        val dead = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        try {
            val c = ApiClient()
            val hostPort = RouterSession(name = "r", host = "127.0.0.1:${router.port()}", port = dead, user = "porttest", password = SimpleCrypto.encrypt("pw"))
            assertEquals("MikroTik", c.ensure(hostPort).comm("/system/identity/print").first?.get("name"))
            assertNull(c.lastResolvedPort)
            c.disconnect()
            val stale = RouterSession(name = "r", host = "127.0.0.1", port = dead, user = "porttest", password = SimpleCrypto.encrypt("pw"))
            assertEquals("MikroTik", c.ensure(stale).comm("/system/identity/print").first?.get("name"))
            assertEquals(router.port(), c.lastResolvedPort)
            c.disconnect()
        } finally {
            router.stop()
        }
    }
}

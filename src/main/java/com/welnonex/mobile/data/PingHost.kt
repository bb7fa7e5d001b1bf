/*
 * Tests whether a TCP connection to host:port opens within five seconds and reports the result
 * with elapsed milliseconds.
 */
package com.welnonex.mobile.data

import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun pingHostJob(host: String, port: Int): Pair<Boolean, String> {
    val t0 = System.currentTimeMillis()
    return try {
        Socket().use { it.connect(InetSocketAddress(host, port), 5000) }
        val ms = System.currentTimeMillis() - t0
        true to "Host $host:$port dapat dijangkau (${ms} ms)"
    } catch (e: Exception) {
        // Falls back to the exception class name when the exception has no message.
        false to "Tidak dapat dijangkau: ${e.message ?: e.javaClass.simpleName}"
    }
}

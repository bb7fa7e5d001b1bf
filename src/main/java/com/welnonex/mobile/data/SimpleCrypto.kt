/*
 * Reversible byte transform: encrypt adds a cycling key byte to each UTF-8 byte, then
 * Base64-encodes; decrypt decodes and subtracts the same byte at the same index.
 */
package com.welnonex.mobile.data

import java.util.Base64

/**
 * SimpleCrypto — pergeseran byte dengan kunci berulang, lalu Base64.
 * Bukan enkripsi kriptografis, hanya obfuscation ringan.
 */
object SimpleCrypto {
    private val KEY_BYTES = byteArrayOf(1, 2, 3)

    fun encrypt(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val out = ByteArray(bytes.size)
        for (i in bytes.indices) {
            val k = KEY_BYTES[i % KEY_BYTES.size]
            // The sum is an Int; masking with 0xFF and toByte wrap it into one byte, so the
            // subtraction in decrypt restores it exactly.
            out[i] = ((bytes[i] + k) and 0xFF).toByte()
        }
        return Base64.getEncoder().encodeToString(out)
    }

    fun decrypt(encoded: String): String {
        // The MIME decoder ignores line breaks in the input, and malformed Base64 throws
        // IllegalArgumentException.
        val bytes = Base64.getMimeDecoder().decode(encoded)
        val out = ByteArray(bytes.size)
        for (i in bytes.indices) {
            val k = KEY_BYTES[i % KEY_BYTES.size]
            out[i] = ((bytes[i] - k) and 0xFF).toByte()
        }
        return String(out, Charsets.UTF_8)
    }
}

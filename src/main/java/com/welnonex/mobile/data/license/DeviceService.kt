/*
 * Turns the Android ID into a device code: a salted SHA-256 digest, hex-encoded, cut to 12 digits
 * and grouped by four. The first result is kept for later calls.
 */
package com.welnonex.mobile.data.license

import android.content.Context
import android.provider.Settings

import java.security.MessageDigest

import kotlin.text.Charsets

/**
 * Device fingerprint.
 *
 * SHA-256(salt + android_id)[:12].toUpperCase() -> "HS-XXXX-XXXX-XXXX"
 */
object DeviceService {

    private const val SALT = "hotspotku::v1::"

    private var cached: String? = null

    fun getDeviceCode(context: Context): String {
        if (cached != null) return cached!!
        val androidId = try {
            // A null ID or a failed lookup falls back to one fixed string.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "perangkat-tidak-dikenal"
        } catch (_: Exception) { "perangkat-tidak-dikenal" }

        val hash = MessageDigest.getInstance("SHA-256")
        val digest = hash.digest((SALT + androidId).toByteArray(Charsets.UTF_8))
        val hex = digest.toHex().uppercase().take(12)
        // For example, hex 0A1B2C3D4E5F becomes HS-0A1B-2C3D-4E5F.
        val code = "${LicenseConfig.DEVICE_PREFIX}${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8, 12)}"
        cached = code
        return code
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}

/*
 * Stores a user account with a salted SHA-256 PIN hash and converts it to and from JSONObject. The
 * salt is the id's first eight characters in upper case, so cekPin and fromJson must derive it the
 * same way.
 */
package com.welnonex.mobile.data

import com.welnonex.mobile.util.UserRole
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class AppUser(
    val id: String = UUID.randomUUID().toString(),
    val nama: String,
    val pinHash: String,
    val role: UserRole = UserRole.KASIR,
    val aktif: Boolean = true,
    val dibuat: Long = System.currentTimeMillis()
) {
    fun cekPin(pin: String): Boolean {
        val hash = hash(pin, salt())
        // The computed hash is always 64 characters, so this only rejects stored hashes of another
        // length.
        if (hash.length != pinHash.length) return false
        // Compare every character so the check takes the same time wherever the first mismatch is
        var beda = 0
        for (i in hash.indices) {
            if (hash[i] != pinHash[i]) beda++
        }
        return beda == 0
    }
    /**
     * A hash verifies only while the id stays unchanged; an id shorter than eight characters is
     * used whole.
     */
    fun salt() = id.take(8).uppercase(Locale.US)

    companion object {
        fun hash(pin: String, salt: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            // Input is salt, a pipe, then the PIN; each byte becomes two lowercase hex digits.
            return md.digest("$salt|$pin".toByteArray()).joinToString("") { String.format(Locale.US, "%02x", it) }
        }
        fun toJson(u: AppUser) = JSONObject().apply {
            put("id", u.id); put("nama", u.nama); put("pin", u.pinHash)
            put("role", u.role.name); put("aktif", u.aktif); put("dibuat", u.dibuat)
        }
        fun fromJson(o: JSONObject): AppUser {
            // A blank id gets a random UUID, from which the name and default hash are derived.
            val id = o.optString("id").ifBlank { UUID.randomUUID().toString() }
            val role = UserRole.fromName(o.optString("role"))
            val pin = o.optString("pin", "")
            val nama = o.optString("nama").ifBlank { id.take(6) }
            // A missing stored hash falls back to the default PIN "0000"
            val pinHash = if (pin.isNotBlank()) pin else hash("0000", id.take(8).uppercase(Locale.US))
            return AppUser(id, nama, pinHash, role, o.optBoolean("aktif", true), o.optLong("dibuat", 0L))
        }
    }
}

package com.welnonex.mobile.data.license

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Verifikasi lisensi + cache lisensi di perangkat.
 *
 * Alur aktivasi:
 *   1. [activate] mencoba aktivasi ONLINE (POST /api/aktivasi) bila URL aktivasi
 *      sudah dikonfigurasi.
 *   2. Kalau server tidak bisa dihubungi ATAU URL aktivasi belum dikonfigurasi,
 *      jatuh ke verifikasi OFFLINE berbasis seed.
 */
object LicenseRepository {

    private const val TAG = "LicenseRepository"

    /** Normalisasi input seed: trim, uppercase, buang tanda hubung & spasi. */
    private fun normalizeSeed(seed: String): String =
        seed.trim().uppercase().replace("-", "").replace(" ", "")

    /** Rapikan input pelanggan (boleh tanpa tanda hubung, spasi, atau prefiks). */
    fun normalizeKey(input: String): String =
        input.trim().uppercase().removePrefix("AK-").replace("-", "").replace(" ", "")

    /** 12 hex → "AK-XXXX-XXXX-XXXX". */
    private fun formatKey(body12: String): String =
        "AK-${body12.substring(0, 4)}-${body12.substring(4, 8)}-${body12.substring(8, 12)}"

    /** Kode lisensi (format terformat) yang seharusnya untuk seed pelanggan tertentu. */
    fun expectedKeyFor(seed: String): String {
        val norm = normalizeSeed(seed).toByteArray(Charsets.UTF_8)
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec("LICENSE_HMAC_SECRET_PLACEHOLDER".toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }
        val hex = mac.doFinal(norm).toHex().uppercase()
        return formatKey(hex.take(12))
    }

    /** HMAC-SHA256(code|activatedAt) — untuk tanda tangan cache perangkat. */
    private fun sign(code: String, activatedAt: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec("LICENSE_HMAC_SECRET_PLACEHOLDER".toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }
        return mac.doFinal("$code|$activatedAt".toByteArray(Charsets.UTF_8)).toHex()
    }

    /**
     * Aktivasi lisensi. Coba ONLINE dulu bila URL aktivasi dikonfigurasi; kalau server
     * tak terjangkau atau URL belum dikonfigurasi, jatuh ke verifikasi offline.
     * Melempar [LicenseException] berpesan jelas kalau ditolak / tak bisa dijangkau.
     */
    suspend fun activate(code: String, deviceCode: String): License {
        var networkError: LicenseNetworkException? = null
        if (LicenseConfig.isActivationConfigured()) {
            try {
                return activateOnline(code, deviceCode)
            } catch (e: LicenseNetworkException) {
                networkError = e
                // Gagal jaringan → lanjut coba offline di bawah
            }
            // LicenseException lain dari server tidak ditangkap, jadi tidak jatuh ke offline
        }
        validateOffline(code, deviceCode)?.let { return it }
        throw networkError ?: LicenseException(
            "Kode lisensi tidak valid. Periksa kembali penulisannya " +
                "(format AK-XXXX-XXXX-XXXX), atau hubungi pemilik aplikasi.",
        )
    }

    /** Verifikasi OFFLINE berbasis seed — dipakai tanpa URL aktivasi atau saat server tak terjangkau. */
    private fun validateOffline(code: String, deviceCode: String): License? {
        val entered = normalizeKey(code)
        if (entered.length != 12) return null
        val ok = LicenseConfig.LICENSE_SEEDS.any { seed ->
            normalizeKey(expectedKeyFor(seed)) == entered
        }
        if (!ok) return null
        return License(formatKey(entered), deviceCode, "", "", System.currentTimeMillis())
    }

    private suspend fun activateOnline(code: String, deviceCode: String): License {
        val url = LicenseConfig.getActivationUrl() + "/api/aktivasi"
        val body = JSONObject().apply {
            put("code", code.trim().uppercase())
            put("device_id", deviceCode)
        }.toString()
        val (status, resp) = postJson(url, body)
        val json = try { JSONObject(resp) } catch (e: Exception) {
            throw LicenseException("Jawaban server tidak dikenali ($status). Coba lagi nanti.")
        }
        if (!json.optBoolean("ok", false)) {
            val reason = json.optString("reason", "")
            throw LicenseException(messageFor(reason))
        }
        return License(
            code = json.optString("activation_code", code).uppercase(),
            deviceId = deviceCode,
            customerName = json.optString("customer_name", ""),
            storeName = json.optString("store_name", ""),
            activatedAt = runCatching {
                Instant.parse(json.optString("activated_at", "")).toEpochMilli()
            }.getOrDefault(System.currentTimeMillis()),
        )
    }

    /**
     * Lepas ikatan HP dari kode (fitur "Lepas HP ini"). Tidak melakukan apa-apa
     * bila URL aktivasi belum dikonfigurasi.
     */
    suspend fun unlinkDevice(license: License) {
        if (!LicenseConfig.isActivationConfigured()) return
        val url = LicenseConfig.getActivationUrl() + "/api/pindah-hp"
        val body = JSONObject().apply {
            put("code", license.code)
            put("device_id", license.deviceId)
        }.toString()
        val (status, resp) = postJson(url, body)
        val json = try { JSONObject(resp) } catch (e: Exception) {
            throw LicenseException("Jawaban server tidak dikenali ($status). Coba lagi nanti.")
        }
        if (!json.optBoolean("ok", false)) throw LicenseException(messageFor(json.optString("reason", "")))
    }

    /** POST JSON, melempar [LicenseNetworkException] bila tak terjangkau. */
    private suspend fun postJson(url: String, body: String): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 20000
                readTimeout = 20000
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val resp = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            conn.responseCode to resp
        } catch (e: Exception) {
            Log.w(TAG, "postJson gagal: ${e.message}")
            throw LicenseNetworkException(
                "Tidak dapat menghubungi server aktivasi. Periksa koneksi internet Anda.",
            )
        }
    }

    private fun messageFor(reason: String?): String = when (reason) {
        "invalid_code" -> "Kode lisensi tidak boleh kosong."
        "not_found" -> "Kode tidak ditemukan. Periksa kembali penulisannya, atau hubungi penjual."
        "revoked" -> "Kode ini sudah dinonaktifkan oleh penjual."
        "used_on_other_device" ->
            "Kode ini sudah terpakai di HP lain. Kalau HP lama masih ada, lepas dulu ikatannya dari HP lama (menu Lisensi), atau hubungi penjual."
        "busy" -> "Sedang ada permintaan lain untuk kode ini. Tunggu sebentar lalu coba lagi."
        "device_code_entered" ->
            "Sepertinya Anda menempel Kode Perangkat, bukan Kode Lisensi. Isi kolom ini dengan kode berawalan AK- yang Anda terima."
        "device_limit_reached" ->
            "Kode ini sudah dipakai di 2 HP (batas maksimum). Lepas salah satu HP dulu — dari HP lama pilih menu Lisensi lalu \"Lepas HP ini\" — atau hubungi penjual kalau butuh HP tambahan."
        "unauthorized_device" -> "Gagal: perangkat ini bukan pemilik lisensi tersebut."
        "server_error", "bad_request" -> "Server sedang bermasalah. Coba lagi beberapa saat lagi."
        else -> "Aktivasi gagal. Hubungi penjual aplikasi."
    }

    // ── Cache perangkat ──────────────────────────

    /** Serialisasi lisensi untuk disimpan (dengan tanda tangan anti-edit). */
    fun toStorage(license: License): String {
        val sig = sign(license.code, license.activatedAt)
        return JSONObject().apply {
            put("code", license.code)
            put("device", license.deviceId)
            put("customer", license.customerName)
            put("store", license.storeName)
            put("activated_at", license.activatedAt)
            put("sig", sig)
        }.toString()
    }

    /** Muat lisensi tersimpan; null bila hilang, rusak, atau tanda tangannya palsu. */
    fun fromStorage(json: String?): License? {
        if (json.isNullOrBlank()) return null
        return try {
            val o = JSONObject(json)
            val code = o.optString("code")
            val device = o.optString("device")
            val at = o.optLong("activated_at")
            val sig = o.optString("sig")
            if (code.isBlank() || sig.isBlank()) return null
            if (sign(code, at) != sig) return null // edit manual → tolak
            License(code, device, o.optString("customer", ""), o.optString("store", ""), at)
        } catch (e: Exception) {
            null
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}

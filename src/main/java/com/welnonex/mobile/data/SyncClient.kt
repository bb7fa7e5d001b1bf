/*
 * Talks to an HTTP relay that stores cipher strings per channel: kirim posts one, ambil fetches
 * those after a sequence number, and ack confirms receipt up to a number. Each public call builds
 * a path and JSON body and goes through request, which returns the status code with the response
 * text, or null on any exception. Callers get null or false for network errors, non-2xx codes or
 * unparseable JSON.
 */
package com.welnonex.mobile.data

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klien untuk relay sync. Server menyimpan blob cipher per [channel].
 * Semua panggilan berjaring & mengembalikan null bila gagal.
 */
object SyncClient {
    private const val BASE = "https://sync-relay.example"
    private const val TIMEOUT_MS = 20_000

    /** Override URL relay. Kalau null pakai [BASE]. */
    @Volatile
    var baseUrlOverride: String? = null

    data class Blob(val seq: Int, val cipher: String)

    /** Kirim cipher ke channel. return seq, atau null jika gagal. */
    suspend fun kirim(channel: String, cipher: String): Int? = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("channel", channel); put("cipher", cipher)
        }.toString()
        val (code, resp) = request("POST", "/api/sync/kirim", body) ?: return@withContext null
        if (code !in 200..299) return@withContext null
        /**
         * A missing seq becomes 0 and takeIf turns it into null, so only positive numbers reach
         * the caller; malformed JSON also gives null.
         */
        runCatching { JSONObject(resp).optInt("seq", 0) }.getOrNull()?.takeIf { it > 0 }
    }

    /** Ambil blob channel sejak [since]. return daftar, atau null jika gagal. */
    suspend fun ambil(channel: String, since: Int): List<Blob>? = withContext(Dispatchers.IO) {
        // Encoding stops a channel containing & or spaces from breaking the query string.
        val encodedChannel = URLEncoder.encode(channel, "UTF-8")
        val (code, resp) = request("GET", "/api/sync/ambil?channel=$encodedChannel&since=$since", null)
            ?: return@withContext null
        if (code !in 200..299) return@withContext null
        runCatching {
            // A response with no blobs array yields an empty list, but a non-object element makes
            // getJSONObject throw, so the whole result becomes null.
            val arr = JSONObject(resp).optJSONArray("blobs") ?: JSONArray()
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Missing fields fall back to seq 0 and an empty cipher instead of failing.
                Blob(o.optInt("seq"), o.optString("cipher"))
            }
        }.getOrNull()
    }

    /** Konfirmasi bahwa s/d [upto] sudah diterima. */
    suspend fun ack(channel: String, upto: Int): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("channel", channel); put("upto", upto)
        }.toString()
        val (code, _) = request("POST", "/api/sync/ack", body) ?: return@withContext false
        code in 200..299
    }

    private suspend fun request(method: String, path: String, body: String?): Pair<Int, String>? =
        withContext(Dispatchers.IO) {
            try {
                // The override is read on every call, so changing it affects the next request.
                val conn = URL((baseUrlOverride ?: BASE) + path).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                // Respons non-2xx dibaca dari errorStream
                val text = try {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } catch (_: Exception) {
                    // When both streams fail to read, the text is an empty string and the status
                    // code is still returned.
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                }
                val code = conn.responseCode
                Pair(code, text)
            } catch (e: Exception) {
                Log.d("SyncClient", "$method $path gagal: ${e.message}")
                null
            }
        }
}

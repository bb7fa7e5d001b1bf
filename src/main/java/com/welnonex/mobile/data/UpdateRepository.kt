/*
 * Checks a server for a newer app build, downloads its APK into the app cache and hands it to the
 * system installer. cekVersi reads a JSON version record from the activation base URL, and
 * adaPembaruan compares its label with the installed version name. unduhApk streams the APK into a
 * temporary file and then renames it, apkTersedia finds the newest cached APK, and pasangApk
 * starts installation. Callers publish progress and outcome through the shared status flow with
 * ubahStatus and resetStatus.
 */
package com.welnonex.mobile.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.welnonex.mobile.BuildConfig
import com.welnonex.mobile.data.license.LicenseConfig
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateRepository {

    private const val TAG = "UpdateRepository"
    private const val TIMEOUT = 20_000

    val versiTerpasang: String = BuildConfig.VERSION_NAME

    private val _status = MutableStateFlow<StatusUpdate>(StatusUpdate.Idle)
    val status: StateFlow<StatusUpdate> = _status

    fun resetStatus() { _status.value = StatusUpdate.Idle }

    fun ubahStatus(baru: StatusUpdate) { _status.value = baru }

    suspend fun cekVersi(): UpdateInfo? = withContext(Dispatchers.IO) {
        val dasar = LicenseConfig.getActivationUrl()
        // With no base URL configured, the check returns null without any network call.
        if (dasar.isBlank()) return@withContext null

        try {
            val conn = (URL("$dasar/api/versi").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
            }
            // An HTTP error status makes inputStream throw, so the error body is read instead. If
            // there is no error body, the empty text fails JSON parsing, and the outer catch
            // returns null.
            val teks = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            conn.disconnect()

            val data = JSONObject(teks)
            // A missing or false "ok" field means no update info, even when the rest of the record
            // parses.
            if (!data.optBoolean("ok")) return@withContext null
            // A blank version_name falls back to the version string.
            UpdateInfo(
                data.optString("version"),
                data.optString("version_name").ifBlank { data.optString("version") },
                data.optString("apk_url"),
                data.optString("catatan"),
            )
        } catch (e: Exception) {
            Log.w(TAG, "cekVersi gagal: ${e.message}")
            null
        }
    }

    /**
     * This counts as an update only when the comparison result is strictly positive, so an equal
     * label is not an update.
     */
    fun adaPembaruan(info: UpdateInfo): Boolean =
        bandingkanVersi(info.label, versiTerpasang) > 0

    suspend fun unduhApk(
        context: Context,
        info: UpdateInfo,
        onProgress: (Int) -> Unit = {},
    ): File? = withContext(Dispatchers.IO) {
        val url = info.apkUrl.trim()
        if (url.isEmpty()) {
            Log.w(TAG, "tidak ada tautan APK di /api/versi")
            return@withContext null
        }

        val folder = File(context.cacheDir, FOLDER).apply { mkdirs() }
        val tujuan = File(folder, "hotspotku-${info.label}.apk")
        // The fixed partial name does not match the hotspotku-*.apk pattern, so apkTersedia never
        // picks up an unfinished download.
        val sementara = File(folder, "unduh.part")
        // The label becomes part of a file name. A label such as "../x" would resolve outside the
        // update folder, so it is rejected here.
        if (tujuan.canonicalFile.parentFile != folder.canonicalFile) {
            Log.w(TAG, "label versi tidak valid untuk nama berkas")
            return@withContext null
        }

        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                instanceFollowRedirects = true
            }
            val ukuran = conn.contentLengthLong
            conn.inputStream.use { masuk ->
                FileOutputStream(sementara).use { keluar ->
                    val penyangga = ByteArray(64 * 1024)
                    var terunduh = 0L
                    while (true) {
                        val n = masuk.read(penyangga)
                        if (n <= 0) break
                        keluar.write(penyangga, 0, n)
                        terunduh += n
                        // For example, 2,500,000 of 10,000,000 bytes reports 25. Progress is
                        // capped at 99, so the loop never reports completion, and it reports -1
                        // when the server sends no length.
                        onProgress(if (ukuran > 0) ((terunduh * 100) / ukuran).toInt().coerceIn(0, 99) else -1)
                    }
                    keluar.flush()
                }
            }
            conn.disconnect()

            // A zero-length download is treated as a failure, and the empty partial file is
            // removed.
            if (sementara.length() <= 0L) {
                sementara.delete()
                return@withContext null
            }
            // The previous file with the same label is removed first, so the rename does not meet
            // an existing file.
            if (tujuan.exists()) tujuan.delete()
            if (!sementara.renameTo(tujuan)) {
                sementara.delete()
                return@withContext null
            }
            // Bersihkan APK versi lama agar cache tidak menumpuk.
            folder.listFiles { f -> f.name.startsWith("hotspotku-") && f != tujuan }
                ?.forEach { it.delete() }
            tujuan
        } catch (e: Exception) {
            Log.w(TAG, "unduhApk gagal: ${e.message}")
            sementara.delete()
            null
        }
    }

    fun apkTersedia(context: Context): File? {
        val folder = File(context.cacheDir, FOLDER)
        // When several cached APKs exist, the one modified most recently wins. A missing folder
        // yields null.
        return folder.listFiles { f -> f.name.startsWith("hotspotku-") && f.name.endsWith(".apk") }
            ?.maxByOrNull { it.lastModified() }
    }

    fun pasangApk(context: Context, file: File): Boolean {
        if (!file.exists() || file.length() <= 0L) return false
        // Without install permission, this opens the unknown-sources settings for this package and
        // returns false. The caller must try again after the user grants it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val izin = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(izin) }
            return false
        }
        // The authority must match a FileProvider configured for packageName.fileprovider that
        // covers the cache update folder, or this call throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val pasang = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // True only means the installer activity started, not that installation succeeded.
        return runCatching { context.startActivity(pasang) }.isSuccess
    }

    private const val FOLDER = "update"
}

package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosResponse
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.util.RosVersion
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Backup & restore konfigurasi MikroTik lewat API, langsung dari HP:
 * - `.backup` — `/system/backup/save` membuat file di flash router (diverifikasi via
 *   `/file/print`). Pemulihan = `/system/backup/load`, opsional diikuti reboot.
 * - `.rsc` — `/export` ke file di router; isinya dibaca lewat `/file/print` atau diambil
 *   langsung dari balasan `/export`.
 *
 * File `.backup` bersifat biner dan tidak bisa dikirim lewat API.
 */
object MikrotikBackup {

    const val NOTE_BINARY = "File .backup bersifat biner dan hanya bisa diunduh lewat WinBox/FTP/SCP dari router — protokol API tidak bisa mengirim file biner. Pakai Export .rsc kalau mau simpan konfigurasi langsung ke HP."
    const val NOTE_IMPORT = "Memulihkan file .rsc harus lewat router (upload file lalu /import), tidak bisa dikirim dari HP. Yang bisa dipulihkan dari sini adalah .backup."
    const val NOTE_VERSION = "File .backup hanya cocok untuk RouterOS versi yang sama (6.x ↔ 6.x, 7.x ↔ 7.x). Backup dari ROS 7 tidak bisa dimuat di ROS 6, dan sebaliknya."

    /** Kata‑kata kunci penolakan argumen (RouterOS tanpa argumen yang dikenal). Dicocokkan
     *  case‑insensitive terhadap teks trap. */
    private val UNSUPPORTED_HINTS = listOf(
        "unknown parameter", "unknown argument", "no such argument", "bad command",
        "expected end of command", "syntax error", "invalid argument",
    )

    /**
     * A single matching trap is enough, and matching is by substring. For example, a trap saying
     * "Unknown Parameter password" counts as rejection.
     */
    private fun argumentRejected(response: RosResponse): Boolean =
        response.traps.any { trap -> UNSUPPORTED_HINTS.any { trap.contains(it, ignoreCase = true) } }

    /**
     * Jalankan perintah — kalau router (mis. ROS 6 lama) menolak serangkaian argumen yang
     * tak dikenalnya, ulang TANPA argumen itu supaya operasi pokoknya tetap jalan. Mengembalikan
     * (response, dropped=true bila argumen opsional terpaksa dilepas).
     */
    private suspend fun commWithFallback(
        api: RouterOsApi,
        command: String,
        base: List<Pair<String, String>>,
        optional: List<Pair<String, String>>,
    ): Pair<RosResponse, Boolean> {
        // With no optional arguments there is nothing to drop, so the command runs once and
        // dropped is never reported.
        if (optional.isEmpty()) return api.comm(command, base) to false
        val full = api.comm(command, base + optional)
        // The retry happens only when a trap's text matches one of the hints. Any other failure is
        // returned as-is with dropped=false, so real errors are not hidden behind a second
        // attempt.
        if (full.ok || !argumentRejected(full)) return full to false
        // The retry result is returned even if it also fails, and dropped is still true. Callers
        // check ok first and only read the flag on success.
        return api.comm(command, base) to true
    }

    /** Nama file bawaan: identitas router, tag keluarga versi, dan cap waktu. */
    fun defaultName(identity: String = "", rosVersion: RosVersion = RosVersion.UNKNOWN): String {
        // Locale.US keeps the digits ASCII on any device locale. The time is the phone's local
        // clock.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // Characters outside A-Z, a-z, 0-9, dot, underscore and hyphen become underscores. For
        // example, "My Router" becomes "My_Router". A blank identity falls back to "welnonex".
        val prefix = identity.trim().ifBlank { "welnonex" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // Sisipkan batas‑keluarga versi (ros6/ros7) agar terlihat dari .backup‑nya NAMA FILE saja
        // (/file/print memang tak selalu meng‑ekspos isi biner untuk cek versi).
        val tag = when {
            rosVersion.isV6 -> "ros6"
            rosVersion.isV7 -> "ros7"
            else -> ""
        }
        // When the version is unknown, the empty tag is filtered out so no double hyphen appears.
        // The result is "prefix-stamp" or "prefix-ros7-stamp".
        return listOf(prefix, tag, stamp).filter { it.isNotBlank() }.joinToString("-")
    }

    /** Label keluarga (versi mayor) encoded di NAMA file `.backup` yang dibuat app (lihat
     *  [defaultName]) — tanpa perlu baca isi biner. null kalau nama tidak membawa tag (file
     *  lama / dibuat manual). */
    fun familyFromName(name: String): String? = when {
        // The tag must have a hyphen on both sides. This matches names from defaultName, where the
        // stamp always follows the tag. A name ending in "-ros6" is not recognised.
        name.contains("-ros6-", true) -> "ROS 6"
        name.contains("-ros7-", true) -> "ROS 7"
        else -> null
    }

    /**
     * Pesan peringatan bila file `.backup` berasal dari keluarga versi yang BERBEDA dengan router
     * terhubung — null kalau tidak ada masalah / tidak bisa dicek (tag tidak dikenal, versi router
     * belum terbaca, atau versi sama).
     */
    fun versionMismatchWarning(backupName: String, router: RosVersion): String? {
        val fromFile = familyFromName(backupName) ?: return null
        if (!router.isKnown) return null
        val current = router.family
        // This is plain string equality, so the warning is suppressed only when router.family
        // yields exactly the same label text as familyFromName.
        if (fromFile == current) return null
        return "File ini dibuat di $fromFile, sedangkan router terhubung $current. RouterOS menolak " +
            "memuat .backup dari keluarga versi lain — pakai .backup yang dibuat di router ini."
    }

    suspend fun listFiles(session: RouterSession): List<RouterFileInfo> {
        val api = WelnonexRepository.api(session)
        // Ambil SEMUA file, lalu sisakan .backup/.rsc di HP.
        val rows = api.comm("/file/print").rows
        // Descending name order puts the newest first for files sharing a prefix and tag. This
        // works because the yyyyMMdd-HHmmss stamp sorts lexically in time order.
        return rows.map(RouterFileInfo::from)
            .filter { it.isBackup || it.isScript }
            .sortedByDescending { it.name }
    }

    /**
     * Daftar SEMUA file di flash router (semua tipe, bukan hanya .backup/.rsc) lewat `/file/print`.
     */
    suspend fun listAllFiles(session: RouterSession): List<RouterFileInfo> {
        val api = WelnonexRepository.api(session)
        return api.comm("/file/print").rows.map(RouterFileInfo::from)
    }

    /**
     * Buat backup sistem terenkripsi‑opsional (`.backup`) di flash router lewat
     * `/system/backup/save`. Setelah sukses, file `name.backup` dicari via `/file/print`
     * lalu dikembalikan dalam hasil. `password` opsional untuk enkripsi.
     */
    suspend fun saveSystemBackup(
        session: RouterSession,
        name: String,
        password: String = "",
    ): MikrotikBackupResult {
        val api = WelnonexRepository.api(session)
        // removeSuffix is case-sensitive. "x.BACKUP" is kept whole and the router is asked for
        // "x.BACKUP.backup".
        val clean = name.trim().removeSuffix(".backup")
        if (clean.isBlank()) {
            return MikrotikBackupResult(false, "Nama backup tidak boleh kosong")
        }
        // A whitespace-only password counts as no password, so no password argument is sent.
        val optional = if (password.isNotBlank()) listOf("password" to password) else emptyList()
        // Fallback bila router (ROS 6 lama) menolak `password=`: ulang tanpanya supaya backup tetap
        // terbuat, lalu jelaskan kepada pengguna bahwa password saat itu belum dipakai.
        val (res, passwordDropped) =
            commWithFallback(api, "/system/backup/save", listOf("name" to clean), optional)
        if (!res.ok) {
            val trap = res.traps.firstOrNull() ?: "router menolak perintah"
            return MikrotikBackupResult(false, "Gagal membuat .backup: $trap")
        }
        // If the new file is not yet listed, the backup still reports success, just without the
        // size note.
        val file = findFile(session, "$clean.backup")
        val sizeNote = if (file != null) " (${file.sizeLabel})" else ""
        val pwNote = when {
            passwordDropped -> " — password tidak dipakai: versi RouterOS ini tidak menerima parameter itu di /system/backup/save"
            password.isNotBlank() -> " (terenkripsi password)"
            else -> ""
        }
        return MikrotikBackupResult(
            ok = true,
            message = "$clean.backup dibuat di router$sizeNote$pwNote",
            file = file,
            parameterOmitted = passwordDropped,
        )
    }

    /**
     * Export konfigurasi ke skrip `.rsc` lewat `/export file=`. [showSensitive] menyertakan password
     * (tanpa ini password disamarkan). Isi file dibaca lewat `/file/print`; bila kosong, teks
     * diminta langsung dari balasan `/export`.
     */
    suspend fun exportScript(
        session: RouterSession,
        name: String,
        showSensitive: Boolean = false,
    ): MikrotikBackupResult {
        val api = WelnonexRepository.api(session)
        val clean = name.trim().removeSuffix(".rsc")
        if (clean.isBlank()) {
            return MikrotikBackupResult(false, "Nama export tidak boleh kosong")
        }
        val optional = if (showSensitive) listOf("show-sensitive" to "yes") else emptyList()
        // Fallback bila router menolak `show-sensitive`: ulang tanpanya (password tetap tersamar).
        val (res, sensitiveDropped) = commWithFallback(api, "/export", listOf("file" to clean), optional)
        if (!res.ok) {
            val trap = res.traps.firstOrNull() ?: "router menolak perintah"
            return MikrotikBackupResult(false, "Gagal export: $trap")
        }
        val file = findFile(session, "$clean.rsc")
        // Teks dari file di router bila tersedia; kalau tidak, minta teks langsung dari /export.
        var text = file?.contents?.takeIf { it.isNotBlank() }.orEmpty()
        var fromReply = false
        if (text.isBlank()) {
            // Jatuh ke membaca balasan langsung — dengan argumen opsional yang sama (tanpa file).
            val direct = commWithFallback(api, "/export", emptyList(), optional).first
            text = direct.outputText
            if (text.isNotBlank()) fromReply = true
        }
        val sensNote = if (sensitiveDropped) " — 'show-sensitive' tidak didukung versi ini, password tetap disamarkan" else ""
        return if (text.isNotBlank()) {
            MikrotikBackupResult(
                true,
                "$clean.rsc siap disimpan ke HP (${text.lines().size} baris)$sensNote" +
                    if (fromReply) " — isi dibaca langsung dari router (versi ini tidak menyediakan isi file lewat API)" else "",
                file,
                text,
                parameterOmitted = sensitiveDropped,
            )
        } else {
            // This is still ok=true, because the .rsc file was created on the router even
            // though its text could not be fetched.
            MikrotikBackupResult(
                true,
                "$clean.rsc dibuat di router, tapi isinya tidak bisa dibaca lewat API di versi RouterOS ini — unduh lewat WinBox/FTP.",
                file,
                parameterOmitted = sensitiveDropped,
            )
        }
    }

    /**
     * Pratinjau konfigurasi langsung dari `/export` — TANPA menyimpan file ke router, hasilnya
     * teks skrip yang dikirim balik oleh router.
     */
    suspend fun exportScriptText(
        session: RouterSession,
        showSensitive: Boolean = false,
    ): MikrotikBackupResult {
        val api = WelnonexRepository.api(session)
        val optional = if (showSensitive) listOf("show-sensitive" to "yes") else emptyList()
        val (res, sensitiveDropped) = commWithFallback(api, "/export", emptyList(), optional)
        if (!res.ok) {
            val trap = res.traps.firstOrNull() ?: "router menolak perintah"
            return MikrotikBackupResult(false, "Gagal export: $trap")
        }
        val text = res.outputText
        val sensNote = if (sensitiveDropped) " — 'show-sensitive' tidak didukung versi ini, password tetap disamarkan" else ""
        // With no file on the router, an empty reply leaves nothing usable, so this path reports
        // failure, unlike exportScript.
        return if (text.isNotBlank()) {
            MikrotikBackupResult(
                true,
                "Export konfigurasi siap (${text.lines().size} baris)$sensNote",
                text = text,
                parameterOmitted = sensitiveDropped,
            )
        } else {
            MikrotikBackupResult(
                false,
                "Router tidak mengirim isi export lewat API — pakai Export .rsc lalu unduh filenya lewat WinBox/FTP.",
            )
        }
    }

    /** Pulihkan backup sistem `.backup` dari flash router lewat `/system/backup/load`. [password]
     *  opsional untuk file terenkripsi. [reboot] me‑reboot router sesudah load supaya konfigurasi
     *  pulih berlaku penuh — kalau tidak, router tetap menyala. */
    suspend fun loadSystemBackup(
        session: RouterSession,
        name: String,
        password: String = "",
        reboot: Boolean = false,
    ): MikrotikBackupResult {
        val api = WelnonexRepository.api(session)
        val clean = name.trim().removeSuffix(".backup")
        if (clean.isBlank()) {
            return MikrotikBackupResult(false, "Pilih file backup dulu")
        }
        val optional = if (password.isNotBlank()) listOf("password" to password) else emptyList()
        // Fallback bila router menolak `password=` (tak dikenali versi ini): ulang tanpanya.
        val (res, passwordDropped) =
            commWithFallback(api, "/system/backup/load", listOf("name" to clean), optional)
        if (!res.ok) {
            val trap = res.traps.firstOrNull() ?: "router menolak perintah"
            // The version warning is added only after a failed load. It reads the tag from the
            // name with ".backup" removed, which still contains "-ros6-" or "-ros7-".
            val warn = versionMismatchWarning(clean, session.ros)?.let { "\n\n$it" }.orEmpty()
            return MikrotikBackupResult(false, "Gagal memulihkan .backup: $trap$warn")
        }
        val pwNote = if (passwordDropped) " (password diabaikan versi ini)" else ""
        // Without a reboot, the router keeps running with the loaded backup not fully applied. The
        // message tells the user to reboot.
        if (!reboot) {
            return MikrotikBackupResult(
                true,
                "$clean.backup dimuat$pwNote. Reboot router agar berlaku penuh.",
                parameterOmitted = passwordDropped,
            )
        }
        // Koneksi bisa putus saat router reboot, jadi kegagalan di sini diabaikan.
        runCatching { api.comm("/system/reboot") }
        return MikrotikBackupResult(
            true,
            "$clean.backup dimuat$pwNote, router sedang reboot.",
            parameterOmitted = passwordDropped,
        )
    }

    /** Baca isi file di router — untuk melihat/menyalin isi `.rsc`. Isi diambil dari properti
     *  `contents` pada `/file/print`; bila kosong, diberitahukan alih‑alih dianggap file hilang. */
    suspend fun readScript(session: RouterSession, name: String): MikrotikBackupResult {
        // `.backup` bersifat biner dan TIDAK BISA diambil lewat API — protokol MikroTik tidak
        // menyediakan unduhan file biner untuk klien API. Jelaskan alasannya daripada menampilkan
        // teks biner terdistorsi; pengambilannya lewat WinBox/FTP, pemulihan tetap via load backup.
        if (name.endsWith(".backup", ignoreCase = true)) {
            return MikrotikBackupResult(false, NOTE_BINARY)
        }
        val file = findFile(session, name)
            ?: return MikrotikBackupResult(false, "$name tidak ditemukan di router")
        val content = file.contents
        // A file that exists but has blank contents is reported as unreadable rather than missing.
        // The file info is still returned.
        if (content.isBlank()) {
            val verHint = if (session.ros.isKnown) " di ${session.ros.family}" else ""
            return MikrotikBackupResult(
                false,
                "Isi $name tidak bisa dibaca lewat API$verHint — versi RouterOS ini tidak menyediakan properti " +
                    "'contents' pada /file/print. Pakai tombol Export .rsc untuk mengambil konfigurasi " +
                    "sebagai teks.",
                file,
            )
        }
        return MikrotikBackupResult(true, "$name · ${content.lines().size} baris", file, content)
    }

    /** Hapus file backup/export dari flash router (`/file/remove`). */
    suspend fun removeFile(session: RouterSession, file: RouterFileInfo): MikrotikBackupResult {
        val api = WelnonexRepository.api(session)
        // This guard stops /file/remove from being sent with an empty .id.
        if (file.id.isBlank()) {
            return MikrotikBackupResult(false, "File tidak punya .id — muat ulang daftar")
        }
        val res = api.comm("/file/remove", listOf(".id" to file.id))
        return if (res.ok) {
            MikrotikBackupResult(true, "${file.name} dihapus dari router")
        } else {
            MikrotikBackupResult(false, "Gagal menghapus ${file.name}: ${res.traps.firstOrNull() ?: "router menolak"}")
        }
    }

    /** Cari satu file lewat query `?name=`. Baris dengan nama persis didahulukan; kalau tidak
     *  ada, baris pertama yang dipakai. */
    private suspend fun findFile(session: RouterSession, name: String): RouterFileInfo? {
        val api = WelnonexRepository.api(session)
        val rows = api.comm("/file/print", listOf("?name" to name)).rows
        // A row whose name matches exactly wins. Otherwise the first returned row is used whatever
        // its name, and no rows gives null.
        return rows.firstOrNull { (it["name"] ?: "") == name }?.let(RouterFileInfo::from)
            ?: rows.firstOrNull()?.let(RouterFileInfo::from)
    }
}

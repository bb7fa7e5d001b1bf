package com.welnonex.mobile.util

import android.content.Context
import android.content.Intent
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Penjaga crash: menangkap crash yang tak tertangkap lalu menampilkan stack trace-nya.
 *
 * [install] memasang handler global. Saat crash, MainActivity dibuka ulang dengan
 * membawa teks stack trace. Saat crash kedua beruntun dalam [RELAUNCH_GUARD_MS], aktivitas
 * TIDAK dibuka ulang — cukup disimpan — supaya tak terjadi loop pembuka-aktivitas ↔ crash.
 * Salinan crash juga ditulis ke file agar bisa dibaca ulang lewat [lastCrash].
 */
object CrashGuard {

    /** Kunci intent extra: teks crash. */
    const val EXTRA_CRASH = "crash_guard_message"

    private const val LAST_FILE = "crash-last.txt"   // crash terakhir
    private const val LOG_FILE = "crash-log.txt"     // histori semua crash
    private const val RELAUNCH_GUARD_MS = 10_000L

    /**
     * Not synchronized; a second call from another thread at the same moment could install the
     * handler twice and chain it to itself.
     */
    private var installed = false

    fun install(context: Context) {
        if (installed) return
        installed = true
        val app = context.applicationContext
        // Captured before replacing it so the crash is still passed on to the platform handler in
        // step 4.
        val previous = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // 1) Rakit teks diagnosis lengkap.
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val stack = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
            val report = buildString {
                appendLine("Waktu : $ts")
                appendLine("Thread: ${thread.name}")
                appendLine("Pesan : ${error.message}")
                appendLine("-------- stack trace --------")
                append(stack)
            }

            // 2) Simpan ke file (best-effort — jangan pernah melempar di handler crash).
            runCatching {
                File(app.filesDir, LAST_FILE).writeText(report)
                // The log file is only appended and never trimmed; clear() leaves it in place.
                File(app.filesDir, LOG_FILE).appendText("\n===== $ts =====\n$report\n")
            }

            // 3) Buka ulang aplikasi hanya untuk crash pertama dalam jendela RELAUNCH_GUARD_MS.
            val prefs = app.getSharedPreferences("crash_guard", Context.MODE_PRIVATE)
            val last = prefs.getLong("last_crash_at", 0L)
            val now = System.currentTimeMillis()
            // With no stored value, last is 0, so the first crash ever always relaunches. Example:
            // crashes 4 s apart give 4000 > 10000 false, so no relaunch.
            val canRelaunch = now - last > RELAUNCH_GUARD_MS
            // apply() writes asynchronously; the process may die before it lands, so a later crash
            // can see an older timestamp and relaunch again.
            prefs.edit().putLong("last_crash_at", now).apply()
            if (canRelaunch) {
                // MainActivity dicari lewat nama kelas.
                runCatching {
                    // Looked up by name at runtime, so a renamed MainActivity makes this fail
                    // silently inside runCatching and no relaunch happens.
                    val intent = Intent(app, Class.forName("com.welnonex.mobile.MainActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra(EXTRA_CRASH, report)
                    app.startActivity(intent)
                }
            }

            // 4) Lanjutkan ke handler sebelumnya; bila tak ada, matikan proses.
            if (previous != null) {
                // The previous handler normally ends the process, so nothing after this line is
                // expected to run.
                previous.uncaughtException(thread, error)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
                // killProcess usually stops the process first; exitProcess is the fallback if it
                // returns.
                kotlin.system.exitProcess(10)
            }
        }
    }

    /** Teks crash terakhir, atau null bila tak pernah crash. */
    fun lastCrash(context: Context): String? =
        runCatching { File(context.filesDir, LAST_FILE).takeIf { it.exists() }?.readText() }
            .getOrNull()

    /** Seluruh histori crash. Null bila belum pernah crash. */
    fun crashLog(context: Context): String? =
        runCatching { File(context.filesDir, LOG_FILE).takeIf { it.exists() }?.readText() }
            .getOrNull()

    /** Hapus file crash terakhir + throttle. */
    fun clear(context: Context) {
        // Both steps share one runCatching, so if the delete throws, the throttle timestamp is not
        // removed.
        runCatching {
            File(context.filesDir, LAST_FILE).delete()
            context.getSharedPreferences("crash_guard", Context.MODE_PRIVATE).edit()
                .remove("last_crash_at").apply()
        }
    }
}

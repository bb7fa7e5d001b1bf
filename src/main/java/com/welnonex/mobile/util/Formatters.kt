package com.welnonex.mobile.util

import java.security.SecureRandom
import java.util.Locale
import java.util.Random

/**
 * Pemformat tampilan & konversi waktu + format uang Rp.
 */
object Formatters {

    // ===== Ukuran data =====

    /** Format byte ke KB/MB/GB. */
    fun formatBytes(bytes: Long, decimals: Int = 2): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var i = 0
        // The last unit caps the loop, so very large values stay in TB, e.g. 2048 TB prints
        // "2048.00 TB". Example: 1536 gives "1.50 KB".
        while (size >= 1024 && i < units.size - 1) {
            size /= 1024.0
            i++
        }
        return String.format(Locale.US, "%.${decimals}f %s", size, units[i])
    }

    /** Format bit/detik ke kbps/Mbps. */
    fun formatBits(bits: Long): String {
        if (bits <= 0) return "0 bps"
        val units = arrayOf("bps", "kbps", "Mbps", "Gbps", "Tbps")
        var size = bits.toDouble()
        var i = 0
        // Uses decimal steps of 1000, unlike formatBytes, e.g. 1500000 gives "1.50 Mbps".
        while (size >= 1000 && i < units.size - 1) {
            size /= 1000.0
            i++
        }
        return String.format(Locale.US, "%.2f %s", size, units[i])
    }

    // ===== Konversi durasi ROS =====

    /**
     * Konversi durasi string ROS ke detik.
     * Jumlahkan blok "Niu" (N angka + unit char), misal durasi valid/interval API (1w, 30m, 1d),
     * plus jam "hh:mm:ss" di belakangnya seperti tulisan [secondsToInterval] ("1d02:30:00").
     */
    fun intervalToSeconds(s: String): Long {
        var total = 0L
        var numStr = StringBuilder()
        // Hours and minutes of a clock part read so far, in seconds.
        var clock = 0L
        for (c in s) {
            if (c.isDigit()) {
                numStr.append(c)
            } else {
                // A unit with no digits before it counts as 0. Each ':' moves the clock part up
                // one place: "02:30:" holds (2 * 60 + 30) * 60 seconds.
                val n = numStr.toString().toLongOrNull() ?: 0L
                total += when (c) {
                    's' -> n
                    'm' -> n * 60
                    'h' -> n * 3600
                    'd' -> n * 86400
                    'w' -> n * 604800
                    ':' -> { clock = (clock + n) * 60; 0L }
                    else -> 0L // karakter lain diabaikan
                }
                // The number resets after every non-digit, so each number pairs only with the
                // character right after it.
                numStr = StringBuilder()
            }
        }
        // The digits after the last ':' are the clock's seconds; without a clock part, digits
        // with no trailing unit are dropped. Example: "1d02:30:00" gives 86400 + 9000.
        if (':' in s) total += clock + (numStr.toString().toLongOrNull() ?: 0L)
        return total
    }

    /** Detik -> format ROS "1d02:30:00". */
    fun secondsToInterval(totalSeconds: Long): String {
        if (totalSeconds <= 0) return "0s"
        var d = totalSeconds
        val w = d / 604800; d %= 604800
        val days = d / 86400; d %= 86400
        val h = d / 3600; d %= 3600
        val m = d / 60
        val s = d % 60
        val sb = StringBuilder()
        if (w > 0) sb.append(w).append("w")
        if (days > 0) sb.append(days).append("d")
        // Once w or d is printed the time part is always added. Example: 86400 gives "1d00:00:00",
        // while 90 gives "00:01:30".
        if (sb.isNotEmpty() || h + m + s > 0) {
            sb.append(String.format(Locale.US, "%02d:%02d:%02d", h, m, s))
        }
        return sb.toString()
    }

    // ===== Uptime (untuk tampilan) =====

    /**
     * Uptime -> tampilan "2d 00:00:28". Bila tak terbaca, kembalikan teks asli (atau "-").
     */
    fun formatUptime(raw: String): String {
        val secs = intervalToSeconds(raw)
        // Also catches text with no unit letters, such as plain digits, which sums to 0 and is
        // shown as given.
        if (secs <= 0) return raw.ifEmpty { "-" }
        val d = secs / 86400
        val h = (secs % 86400) / 3600
        val m = (secs % 3600) / 60
        val s = secs % 60
        val sb = StringBuilder()
        if (d > 0) sb.append(d).append("d ")
        sb.append(String.format(Locale.US, "%02d:%02d:%02d", h, m, s))
        return sb.toString()
    }

    // ===== Uang Rp =====

    /** Format angka jadi "Rp 5.000" dengan pemisah titik ribuan. */
    fun formatMoney(value: String, currency: String = "Rp"): String {
        val n = value.toLongOrNull() ?: return "$currency 0"
        // Negative values keep their sign, e.g. -5000 gives "Rp -5.000". Decimal text such as
        // "5000.5" fails to parse and gives "Rp 0".
        val grouped = String.format(Locale.US, "%,d", n).replace(",", ".")
        return "$currency $grouped"
    }

    // ===== Generator string user/vcode =====

    private const val CHARS_N = "23456789"
    /**
     * The sets leave out I, O and Q (and i, l, o, q in lowercase), plus 0 and 1.
     */
    private const val CHARS_UC = "ABCDEFGHJKLMNPRSTUVWXYZ"
    private const val CHARS_LC = "abcdefghijkmnprstuvwxyz"
    private const val CHARS_NUC = "23456789ABCDEFGHJKLMNPRSTUVWXYZ"   // mix1 (angka+UPPER)
    private const val CHARS_NLC = "23456789abcdefghijkmnprstuvwxyz"   // mix (angka+lower)
    private const val CHARS_NULC =
        "23456789ABCDEFGHJKLMNPRSTUVWXYZabcdefghijkmnprstuvwxyz"     // mix2 (angka+UPPER+lower)
    private const val CHARS_ULC = "ABCDEFGHJKLMNPRSTUVWXYZabcdefghijkmnprstuvwxyz" // upplow

    /** String acak dari himpunan [chars], panjang [length]. */
    fun random(chars: String, length: Int, random: Random = SecureRandom()): String {
        val sb = StringBuilder(length)
        // An empty chars string makes nextInt throw when length > 0; length 0 returns "".
        repeat(length) { sb.append(chars[random.nextInt(chars.length)]) }
        return sb.toString()
    }

    fun randN(length: Int, random: Random = SecureRandom()) = this.random(CHARS_N, length, random)
    fun randUC(length: Int, random: Random = SecureRandom()) = this.random(CHARS_UC, length, random)
    fun randLC(length: Int, random: Random = SecureRandom()) = this.random(CHARS_LC, length, random)
    fun randULC(length: Int, random: Random = SecureRandom()) = this.random(CHARS_ULC, length, random)
    fun randNLC(length: Int, random: Random = SecureRandom()) = this.random(CHARS_NLC, length, random)
    fun randNUC(length: Int, random: Random = SecureRandom()) = this.random(CHARS_NUC, length, random)
    fun randNULC(length: Int, random: Random = SecureRandom()) = this.random(CHARS_NULC, length, random)

    /**
     * String acak sesuai tipe karakter pilihan user dan panjang.
     */
    fun randByType(type: String, length: Int, random: Random = SecureRandom()): String = when (type) {
        "upper" -> randUC(length, random)
        "lower" -> randLC(length, random)
        "upplow" -> randULC(length, random)
        "mix" -> randNLC(length, random)        // angka + lower
        "mix1" -> randNUC(length, random)       // angka + UPPER
        "mix2" -> randNULC(length, random)      // angka + UPPER + lower
        else -> randNULC(length, random)        // default
    }

    /** Sanitasi nama jadi nama berkas aman. */
    fun safeFileName(name: String): String =
        name.replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { kotlin.math.abs(name.hashCode()).toString() }
}

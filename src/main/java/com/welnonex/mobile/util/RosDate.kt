package com.welnonex.mobile.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Utility untuk format tanggal RouterOS yang bervariasi antar versi.
 *
 * Bentuk yang dikenali:
 *
 * ```
 *   slash form  "jan/15/2026" / "jan/01/2026"  → <mmm>/<d>/<yyyy>
 *   dash form   "2026-05-22 19:16:50"          → <yyyy>-<MM>-<dd> [waktu]
 * ```
 */
object RosDate {

    /** Nama bulan singkat (3 huruf), lowercase, urutan Jan → Des. */
    val MONTH_ABBR = listOf("jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec")

    /** Potongan script RouterOS yang mencari posisi "/" di tanggal. */
    val SCRIPT_MARKER = ":local dpos [:find \$date \"/\"]"

    /**
     * Ekstrak teks hari-bulan dari string tanggal RouterOS.
     *
     * `dayOf("2026-05-22 19:16:50")` = "22"
     * `dayOf("may/22/2026")`         = "22"
     * `dayOf("may/1/2026")`          = "1"
     * `dayOf("may/01/2026")`         = "01"
     * `dayOf("")` / `dayOf("never")` = null
     */
    fun dayOf(date: String): String? {
        // Leading and trailing spaces are ignored, so a blank string counts as empty and gives
        // null.
        val trimmed = date.trim()
        if (trimmed.isEmpty()) return null
        return when {
            // slash form: "jan/15/2026" (abbr) atau "15/01/2007" (tanggal di depan)
            trimmed.contains('/') -> {
                val parts = trimmed.split("/")
                if (parts.size < 2) null
                else {
                    val p0 = parts[0].trim()
                    val p1 = parts[1].trim()
                    // Slash-abbr: part[0] = bulan huruf 3, part[1] = tanggal
                    if (p0.length == 3 && p0.all(Char::isLetter) &&
                        p1.isNotEmpty() && p1.all(Char::isDigit)) {
                        // The day is returned exactly as written, with no padding: "may/01/2026"
                        // gives "01".
                        p1
                    }
                    // Tanggal di depan: part[0] = tanggal, part[1] = bulan, part[2] = tahun
                    else if (p0.isNotEmpty() && p0.all(Char::isDigit) && p0.length <= 2) {
                        // A day written first is accepted only as one or two digits: "15/01/2007"
                        // gives "15".
                        p0
                    }
                    else null
                }
            }
            // dash form: "2026-02-07 ..." atau "2026-05-22"
            trimmed.contains('-') -> {
                // Everything after the first space is dropped: "2026-05-22 19:16:50" becomes
                // "2026-05-22", giving "22".
                val datePart = trimmed.substringBefore(' ')
                val parts = datePart.split("-")
                // Exactly three dash parts are required, so "2026-05" gives null.
                if (parts.size != 3) null
                else parts.last().trim().takeIf {
                    it.isNotEmpty() && it.all(Char::isDigit) && it.length <= 2
                }
            }
            else -> null
        }
    }

    /**
     * Konversi string tanggal RouterOS ke format ISO "yyyy-MM-dd".
     *
     * Mirip [dayOf], tapi mengembalikan tanggal penuh ISO.
     *   - dash form ("2026-05-22 ...") dibuang waktunya, bulan & hari di-pad 2 digit.
     *   - slash form ("may/22/2026") di-flip ke "yyyy-MM-dd".
     *
     * Null kalau tidak bisa diparse.
     */
    fun isoDate(date: String): String? {
        val trimmed = date.trim()
        if (trimmed.isEmpty()) return null
        return when {
            trimmed.contains('/') -> {
                val parts = trimmed.split("/")
                if (parts.size < 3) return null
                val first = parts[0].trim()
                val third = parts[2].trim()
                // The year must be the third part and exactly four characters long.
                if (third.length != 4) return null
                val (month, day) = when {
                    first.isNotEmpty() && first.all(Char::isLetter) -> {
                        // Only the first three letters are compared, ignoring case, so "January"
                        // also matches "jan".
                        val idx = MONTH_ABBR.indexOfFirst { it.equals(first.take(3), true) }
                        if (idx < 0) return null
                        // The zero-based index becomes a two-digit month: "may" is index 4, giving
                        // "05".
                        String.format(Locale.US, "%02d", idx + 1) to
                            parts[1].trim().padStart(2, '0')
                    }
                    else -> parts[1].trim().padStart(2, '0') to
                        parts[0].trim().padStart(2, '0')
                }
                // padStart never shortens text, so a three-digit day such as "123" is rejected
                // here.
                if (day.length != 2 || month.length != 2) return null
                "$third-$month-$day"
            }
            trimmed.contains('-') -> {
                // Buang waktu setelah spasi, ambil "yyyy-MM-dd".
                val datePart = trimmed.substringBefore(' ')
                val parts = datePart.split("-")
                if (parts.size != 3) return null
                val year = parts[0].trim()
                // Single digits are padded: "2026-5-7" becomes "2026-05-07".
                val month = parts[1].trim().padStart(2, '0')
                val day = parts[2].trim().padStart(2, '0')
                if (year.length != 4 || day.length != 2 || month.length != 2) null
                else "$year-$month-$day"
            }
            else -> null
        }
    }

    /**
     * True kalau `source` cocok dengan bentuk hari ini (slash maupun dash).
     */
    fun isToday(source: String, now: Date = Date()): Boolean {
        val trimmed = source.trim()
        if (trimmed.isEmpty()) return false
        // "d" is not zero-padded, so the padded slash form, such as "may/01/2026", is matched
        // through its ISO date.
        val todaySlash = SimpleDateFormat("MMM/d/yyyy", Locale.US).format(now).lowercase(Locale.US)
        val todayDash = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        if (trimmed.equals(todaySlash, ignoreCase = true) || isoDate(trimmed) == todayDash) return true
        // Dash form bisa membawa jam di akhir: "2026-05-22 19:16:50"
        if (trimmed.take(10) == todayDash) return true
        return false
    }

    /** Format hari ini bentuk slash. Contoh: "may/22/2026". */
    fun todaySlash(now: Date = Date()): String =
        SimpleDateFormat("MMM/d/yyyy", Locale.US).format(now).lowercase(Locale.US)

    /** Format hari ini bentuk dash. Contoh: "2026-05-22". */
    fun todayIso(now: Date = Date()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
}

package com.welnonex.mobile.util

/**
 * Parsed RouterOS version info.
 *
 * Supported range: RouterOS 6.x dan 7.x.
 *
 * @property raw String versi asli (mis. "6.49.13 (long-term)").
 * @property major Major version (e.g. 6, 7).
 * @property minor Minor version.
 * @property patch Patch version.
 * @property channel Label channel dalam kurung (long-term/stable/testing/development), empty = unknown.
 */
data class RosVersion(
    val raw: String,
    val major: Int,
    val minor: Int,
    val patch: Int,
    val channel: String = ""
) {
    /** True kalau versi berhasil di-parse (major > 0). */
    val isKnown: Boolean get() = major > 0

    /** True kalau ini RouterOS v5.x. */
    val isV5: Boolean get() = major == 5

    /** True kalau ini RouterOS v6.x. */
    val isV6: Boolean get() = major == 6

    /** True kalau ini RouterOS v7.x+. */
    val isV7: Boolean get() = major >= 7

    /** Versi angka tanpa channel. Contoh: "7.15.2". */
    val number: String get() = "$major.$minor.$patch"

    /** Branch family singkat: "ROS 6" / "ROS 7" / ..., "ROS ?" kalau tak dikenal. */
    val family: String
        get() = when {
            // Any major of 0 or below, including a failed parse, shows as "ROS ?".
            !isKnown -> "ROS ?"
            else -> "ROS $major"
        }

    /** Label human: "ROS 6 · 6.49.13 (long-term)" atau "ROS 7 · 7.15.2 (stable)". */
    val label: String
        get() = when {
            // An unknown version shows its raw text unchanged, or "-" when that text is blank.
            !isKnown -> if (raw.isBlank()) "-" else raw
            else -> "$family · $raw".trim()
        }

    /** True kalau versi didukung (ROS 6 / ROS 7). */
    val isSupported: Boolean get() = major in 6..7

    /** Warning message kalau versi di luar range didukung. null kalau supported/unknown. */
    val supportWarning: String?
        get() = if (!isKnown || isSupported) null
        else if (major < 6) "RouterOS $number terdeteksi. Aplikasi diuji untuk ROS 6 & 7 — sebagian fitur mungkin tidak jalan."
        else "RouterOS $number terdeteksi (lebih baru dari yang diuji). Sebagian perintah mungkin berbeda."

    /** True kalau versi ≥ major.minor. */
    fun isAtLeast(major: Int, minor: Int = 0): Boolean =
        this.major > major || (this.major == major && this.minor >= minor)

    companion object {
        /** Parse string versi. Contoh input "6.49.13 (long-term)", "7.15.2 (stable)". */
        fun parse(raw: String?): RosVersion {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty()) return UNKNOWN
            // The patch is optional, and the first number pair anywhere in the text is used:
            // "7.15" gives patch 0.
            val regex = Regex("""(\d+)\.(\d+)(?:\.(\d+))?""")
            // Text with no version number keeps raw, but major stays 0, so isKnown is false.
            val m = regex.find(s) ?: return UNKNOWN.copy(raw = s)
            // A major too large for Int fails toIntOrNull and is treated as unknown.
            val major = m.groupValues[1].toIntOrNull() ?: return UNKNOWN.copy(raw = s)
            val minor = m.groupValues[2].toIntOrNull() ?: 0
            val patch = m.groupValues[3].toIntOrNull() ?: 0
            // The channel is the first text in parentheses: "6.49.13 (long-term)" gives
            // "long-term".
            val ch = Regex("""\(([^)]+)\)""").find(s)?.groupValues?.get(1)?.trim().orEmpty()
            return RosVersion(raw = s, major = major, minor = minor, patch = patch, channel = ch)
        }

        /** Convenience: parse + bool v6 check. */
        fun isV6(raw: String?): Boolean = parse(raw).isV6

        /** Convenience: parse + bool v7 check. */
        fun isV7(raw: String?): Boolean = parse(raw).isV7

        // Major 0 makes isKnown false. Blank or null input returns this value.
        val UNKNOWN = RosVersion(raw = "", major = 0, minor = 0, patch = 0, channel = "")
    }
}

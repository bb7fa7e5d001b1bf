package com.welnonex.mobile.util

/**
 * Pembersih & pencari nomor HP Indonesia di dalam teks.
 */
object WaNumber {
    /**
     * Nomor HP Indonesia (+62 / 62 / 0 diikuti 8) yang tidak menempel pada digit
     * lain; spasi, tanda hubung dan titik boleh ada di tengah nomor.
     */
    private val PHONE_RE = Regex("(?<![0-9])(?:\\+?62|0)8[0-9 \\-.]{6,14}[0-9](?![0-9])")

    /**
     * Keeps digits only, then drops one leading "62" and then one leading "0", and re-adds "62".
     * For example, "0812-3456-7890" becomes "81234567890" and then "6281234567890". Input with no
     * digits gives "".
     */
    fun normalize(raw: String): String {
        var s = raw.filter { it.isDigit() }
        s = s.removePrefix("62").removePrefix("0")
        if (s.isEmpty()) return ""
        return "62$s"
    }

    /**
     * Returns the first match that has 10 to 14 digits, normalized, or "" if no match qualifies.
     */
    fun firstPhoneIn(text: String): String {
        if (text.isBlank()) return ""
        for (m in PHONE_RE.findAll(text)) {
            val d = m.value.filter { it.isDigit() }
            // Hanya terima 10–14 digit.
            if (d.length in 10..14) return normalize(d)
        }
        return ""
    }
}

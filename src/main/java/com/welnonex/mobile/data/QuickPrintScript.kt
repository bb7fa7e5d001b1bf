/*
 * Holds one router script row and reads its settings from fixed '#'-separated positions in the
 * source text, re-splitting the source on every getter call.
 */
package com.welnonex.mobile.data

data class QuickPrintScript(
    val id: String,
    val name: String,
    val source: String
) {
    // Script source holds its settings as '#'-separated fields
    private val parts get() = source.split("#")
    /**
     * Index 0 is never read; a missing position yields the default, so "a#b" gives packageName b
     * and server all, but "a##x" gives server "".
     */
    val packageName get() = parts.getOrNull(1).orEmpty()
    val server get() = parts.getOrNull(2) ?: "all"
    val userMode get() = parts.getOrNull(3) ?: "up"
    val userLength get() = parts.getOrNull(4) ?: "4"
    val prefix get() = parts.getOrNull(5).orEmpty()
    val char get() = parts.getOrNull(6) ?: "mix1"
    val profile get() = parts.getOrNull(7) ?: "default"
    val timeLimit get() = parts.getOrNull(8).orEmpty()
    val dataLimit get() = parts.getOrNull(9).orEmpty()
    val comment get() = parts.getOrNull(10).orEmpty()

    companion object {
        // Absent columns become empty strings.
        fun from(row: Map<String, String>): QuickPrintScript = QuickPrintScript(
            id = row[".id"].orEmpty(),
            name = row["name"].orEmpty(),
            source = row["source"].orEmpty()
        )
    }
}

/*
 * Gathers a reply's rows, return value, done data and traps; ok means done with no traps.
 */
package com.welnonex.mobile.api

data class RosResponse(
    val rows: List<Map<String, String>> = emptyList(),
    val ret: String? = null,
    val doneData: String? = null,
    val done: Boolean = false,
    val traps: List<String> = emptyList(),
) {
    val ok: Boolean get() = done && traps.isEmpty()
    val first: Map<String, String>? get() = rows.firstOrNull()
    fun strings(key: String): List<String> = rows.mapNotNull { it[key] }
    /**
     * Uses rows' data values, or doneData only if none exist, newline-joined and trimmed.
     */
    val outputText: String get() = (rows.mapNotNull { it["data"] }
        .takeIf { it.isNotEmpty() } ?: listOfNotNull(doneData)).joinToString("\n").trim()
}

/*
 * Turns one router log row, keyed by field name, into a LogEntry, with absent keys becoming empty
 * strings.
 */
package com.welnonex.mobile.data

/** Satu baris log router. */
data class LogEntry(val id: String, val time: String, val topics: String, val message: String) {
    companion object {
        fun from(row: Map<String, String>) = LogEntry(
            id = row[".id"].orEmpty(),
            time = row["time"].orEmpty(),
            topics = row["topics"].orEmpty(),
            message = row["message"].orEmpty()
        )
    }
}

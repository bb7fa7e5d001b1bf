/*
 * Holds one router scheduler row as strings plus a disabled flag, built by from() out of a map
 * keyed by hyphenated field names.
 */
package com.welnonex.mobile.data

/** SchedulerEntry — satu entri scheduler dari router. */
data class SchedulerEntry(
    val id: String,
    val name: String,
    val startDate: String,
    val startTime: String,
    val interval: String,
    val nextRun: String,
    val runCount: String,
    val comment: String,
    val disabled: Boolean,
    val onEvent: String = ""
) {
    companion object {
        /**
         * A missing key becomes an empty string; disabled is true only for the exact values "true"
         * or "yes", so anything else, or a missing key, gives false.
         */
        fun from(row: Map<String, String>) = SchedulerEntry(
            id        = row[".id"]        ?: "",
            name      = row["name"]       ?: "",
            startDate = row["start-date"] ?: "",
            startTime = row["start-time"] ?: "",
            interval  = row["interval"]   ?: "",
            nextRun   = row["next-run"]   ?: "",
            runCount  = row["run-count"]  ?: "",
            comment   = row["comment"]    ?: "",
            disabled  = row["disabled"] == "true" || row["disabled"] == "yes",
            onEvent   = row["on-event"]   ?: ""
        )
    }
}

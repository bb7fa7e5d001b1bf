/*
 * Maps one string row to a typed interface entry, using an empty string for any missing text key
 * and false for missing flags.
 */
package com.welnonex.mobile.data

data class InterfaceEntry(
    val id: String,
    val name: String,
    val type: String,
    val macAddress: String,
    val comment: String,
    val running: Boolean,
    val disabled: Boolean
) {
    companion object {
        fun from(row: Map<String, String>): InterfaceEntry = InterfaceEntry(
            id = row[".id"].orEmpty(),
            name = row["name"].orEmpty(),
            type = row["type"].orEmpty(),
            macAddress = row["mac-address"].orEmpty(),
            comment = row["comment"].orEmpty(),
            running = row["running"] == "true",
            disabled = row["disabled"] == "true" || row["disabled"] == "yes"
        )
    }
}

/*
 * Maps one row of string fields onto a server record, with absent keys read as "" and MTU and MRU
 * kept as text.
 */
package com.welnonex.mobile.data

data class PppServer(
    val id: String,
    val name: String,
    val iface: String,
    val maxMtu: String,
    val maxMru: String,
    val running: Boolean,
    val disabled: Boolean,
) {
    companion object {
        /**
         * running accepts only "true", while disabled also accepts "yes".
         */
        fun from(row: Map<String, String>) = PppServer(
            id = row[".id"] ?: "",
            name = row["name"] ?: "",
            iface = row["interface"] ?: "",
            maxMtu = row["max-mtu"] ?: "",
            maxMru = row["max-mru"] ?: "",
            running = row["running"] == "true",
            disabled = row["disabled"] == "true" || row["disabled"] == "yes",
        )
    }
}

/*
 * Builds a sale record from one row of string fields: id comes from ".id", and the rest come by
 * position from "name" split on "_|_", skipping pieces 0, 5 and 6.
 */
package com.welnonex.mobile.data

data class PppSaleRecord(
    val id: String,
    val date: String,
    val time: String,
    val user: String,
    val price: String,
    val profile: String,
) {
    /**
     * Text that is not a whole number, such as "" or "5.5", yields 0.
     */
    val priceInt: Int get() = price.toIntOrNull() ?: 0

    companion object {
        /** Parse from a MikroTik script name whose fields are separated by "_|_". */
        fun from(row: Map<String, String>): PppSaleRecord {
            val parts = (row["name"] ?: "").split("_|_")
            return PppSaleRecord(
                id = row[".id"] ?: "",
                date = parts.getOrNull(1) ?: "",
                time = parts.getOrNull(2) ?: "",
                user = parts.getOrNull(3) ?: "",
                price = parts.getOrNull(4) ?: "",
                profile = parts.getOrNull(7) ?: "",
            )
        }
    }
}

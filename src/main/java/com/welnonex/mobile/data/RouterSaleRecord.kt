/*
 * Builds a sale record from one row map: the row's ".id" becomes the id, and its "name" value is
 * split on "-|-" into nine positional fields, date first and comment last.
 */
package com.welnonex.mobile.data

data class RouterSaleRecord(
    val id: String,
    val date: String,
    val time: String,
    val user: String,
    val price: String,
    val address: String,
    val mac: String,
    val validity: String,
    val profile: String,
    val comment: String,
) {
    /**
     * An empty or non-numeric price counts as 0, so "5000" gives 5000 and "" gives 0.
     */
    val priceInt: Int get() = price.toIntOrNull() ?: 0

    companion object {
        fun from(row: Map<String, String>): RouterSaleRecord {
            // A missing name splits into one empty part, so every field is empty. Parts past the
            // ninth are dropped.
            val parts = (row["name"] ?: "").split("-|-")
            return RouterSaleRecord(
                id = row[".id"] ?: "",
                date = parts.getOrNull(0) ?: "",
                time = parts.getOrNull(1) ?: "",
                user = parts.getOrNull(2) ?: "",
                price = parts.getOrNull(3) ?: "",
                address = parts.getOrNull(4) ?: "",
                mac = parts.getOrNull(5) ?: "",
                validity = parts.getOrNull(6) ?: "",
                profile = parts.getOrNull(7) ?: "",
                comment = parts.getOrNull(8) ?: "",
            )
        }
    }
}

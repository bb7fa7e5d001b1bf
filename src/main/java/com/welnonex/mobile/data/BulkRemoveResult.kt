/*
 * Turns bulk user removal counts and an optional trap text into a success flag and a display
 * message.
 */
package com.welnonex.mobile.data

/** Hasil hapus user massal. */
data class BulkRemoveResult(val requested: Int, val removed: Int, val failed: Int = 0, val trap: String = "") {
    val ok get() = requested > 0 && failed == 0 && removed == requested
    /**
     * Checked in order: requested 5, removed 3, failed 2 falls through to the partial message.
     */
    val message: String get() = when {
        requested == 0 -> "Tidak ada user yang cocok"
        removed == 0 -> "Gagal menghapus: " + (trap.ifBlank { "router menolak" })
        failed == 0 -> "$removed user dihapus"
        else -> "$removed dari $requested user dihapus" + (if (trap.isBlank()) "" else " — $trap")
    }
}

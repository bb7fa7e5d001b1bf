/*
 * Describes one router file built from a key-value row, flags backups and scripts by
 * case-insensitive extension, and formats the size for display.
 */
package com.welnonex.mobile.data

import java.util.Locale

data class RouterFileInfo(
    val id: String,
    val name: String,
    val size: Long,
    val modified: String = "",
    val contents: String = ""
) {
    val isBackup get() = name.endsWith(".backup", ignoreCase = true)
    val isScript get() = name.endsWith(".rsc", ignoreCase = true)

    val sizeLabel: String
        get() {
            // Zero, negative or unparsable sizes show as a dash.
            if (size <= 0L) return "-"
            val units = listOf("B", "KB", "MB", "GB")
            var value = size.toDouble()
            var unit = 0
            // Divides by 1024 until the value drops below 1024 or reaches GB, so 1536 gives 1.5
            // KB; plain bytes print without decimals.
            while (value >= 1024.0 && unit < units.lastIndex) {
                value /= 1024.0
                unit++
            }
            val text = if (unit == 0) String.format(Locale.US, "%.0f", value) else String.format(Locale.US, "%.1f", value)
            return "$text ${units[unit]}"
        }

    companion object {
        fun from(row: Map<String, String>): RouterFileInfo = RouterFileInfo(
            id = row[".id"].orEmpty(),
            name = row["name"].orEmpty(),
            size = row["size"]?.toLongOrNull() ?: 0L,
            modified = row["last-modified"] ?: row["creation-time"].orEmpty(),
            contents = row["contents"].orEmpty()
        )
    }
}

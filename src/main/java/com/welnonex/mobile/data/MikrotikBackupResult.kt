/*
 * Holds an outcome: success flag, message, optional file and text.
 */
package com.welnonex.mobile.data

data class MikrotikBackupResult(
    val ok: Boolean,
    val message: String,
    val file: RouterFileInfo? = null,
    val text: String = "",
    val parameterOmitted: Boolean = false
)

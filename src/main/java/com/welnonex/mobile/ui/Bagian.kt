package com.welnonex.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so it is usable only within this file.
 */
private data class Bagian(
    val judul: String,
    val ikon: ImageVector,
    val pengantar: String,
    val langkah: List<Langkah>
) {
}

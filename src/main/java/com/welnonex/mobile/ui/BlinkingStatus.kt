package com.welnonex.mobile.ui

import androidx.compose.ui.graphics.Color

/**
 * Without an explicit value, blinking defaults to true.
 */
data class BlinkingStatus(
    val color: Color,
    val blinking: Boolean = true)

/** Titik status kartu "Active": [ok] berkedip bila ada yang aktif, [bad] diam bila nol; null tanpa titik. */
internal fun activeStatus(count: String, ok: Color, bad: Color, showDot: Boolean): BlinkingStatus? {
    if (!showDot) return null
    val ada = (count.toIntOrNull() ?: 0) > 0
    return BlinkingStatus(if (ada) ok else bad, blinking = ada)
}

/** Titik berkedip warna [color] selama [count] di atas nol; null bila nol. */
internal fun blinkStatus(count: String, color: Color): BlinkingStatus? =
    if ((count.toIntOrNull() ?: 0) > 0) BlinkingStatus(color) else null

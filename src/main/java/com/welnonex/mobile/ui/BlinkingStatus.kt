package com.welnonex.mobile.ui

import androidx.compose.ui.graphics.Color

/**
 * Without an explicit value, blinking defaults to true.
 */
data class BlinkingStatus(
    val color: Color,
    val blinking: Boolean = true)

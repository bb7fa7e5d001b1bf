/*
 * Draws a small filled circle whose opacity pulses forever, used as a blinking marker; one
 * infinite transition drives the alpha that recolors the circle each frame.
 */
package com.welnonex.mobile.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BlinkingDot(color: Color, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    val t = rememberInfiniteTransition()
    // Alpha runs linearly from 1 to 0.2 over 800 ms, then Reverse plays it back, so one full fade
    // out and in takes 1600 ms.
    val alpha by t.animateFloat(1f, 0.2f, infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse))
    // The caller's modifier comes first, so size is applied after it.
    Box(modifier.size(size).background(color.copy(alpha = alpha), CircleShape))
}

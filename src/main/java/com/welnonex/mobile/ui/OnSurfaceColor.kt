/*
 * Row-colour lambda that ignores its row and returns the theme's onSurface colour.
 */
package com.welnonex.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val OnSurfaceColor: @Composable (Triple<String, String, String>) -> Color = {
    MaterialTheme.colorScheme.onSurface
}

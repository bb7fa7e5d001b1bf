/*
 * Draws a horizontal divider in the theme's outlineVariant colour at 60% alpha, so it follows the
 * light or dark scheme in use.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Garis pemisah tipis berwarna lembut. */
@Composable
fun SoftDivider() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
}

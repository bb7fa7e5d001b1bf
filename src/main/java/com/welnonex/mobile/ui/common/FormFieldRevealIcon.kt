/*
 * Draws the show/hide icon for a password field from the shared revealed flag; it only reads the
 * flag, so toggling it is left to the caller.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FormFieldRevealIcon(
    revealed: MutableState<Boolean>,
) {
  // Read once so the image and the accessibility description come from the same value: when true
  // the icon offers hiding, otherwise showing.
  val wasRevealed = revealed.value
  Icon(
      imageVector = if (wasRevealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
      contentDescription = if (wasRevealed) "Sembunyikan password" else "Tampilkan password",
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.size(20.dp),
  )
}

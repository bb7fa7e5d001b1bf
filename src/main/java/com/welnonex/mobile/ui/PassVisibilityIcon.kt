/*
 * Draws the small eye icon for a password field's show or hide toggle. It only reads the shared
 * revealPass flag, so something else must flip it.
 */
package com.welnonex.mobile.ui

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
internal fun PassVisibilityIcon(revealPass: MutableState<Boolean>) {
    Icon(
        if (revealPass.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (revealPass.value) "Sembunyikan password" else "Tampilkan password",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

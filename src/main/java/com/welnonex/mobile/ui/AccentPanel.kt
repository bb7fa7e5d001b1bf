/*
 * Two small panel building blocks: a full-width card outlined in a translucent accent colour that
 * stacks its children in a padded column, and a tonal button for secondary actions inside such
 * panels.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Panel berbingkai warna [accent], isinya bertumpuk dengan padding. */
@Composable
fun AccentPanel(accent: Color, content: @Composable ColumnScope.() -> Unit) {
    // The border is 1dp of the accent at 60% opacity, so a strong colour shows as a soft outline.
    Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, border = BorderStroke(1.dp, accent.copy(alpha = 0.6f))) {
        // The caller's content becomes the column body directly, so its children get the 12dp
        // padding and 6dp gaps with no extra wrapper.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** Tombol tonal kecil untuk aksi sekunder di dalam panel. */
@Composable
fun SoftButton(text: String, onClick: () -> Unit) {
    FilledTonalButton(onClick = onClick) { Text(text) }
}

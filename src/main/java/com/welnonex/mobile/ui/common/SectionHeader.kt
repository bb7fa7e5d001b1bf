/*
 * Two small layout pieces for detail screens: a section title in the primary colour with an
 * optional leading icon, and a key/value row. Neither holds state, and both draw only what they
 * are given.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Judul bagian, dengan ikon opsional di depannya. */
@Composable
fun SectionHeader(title: String, icon: ImageVector? = null) {
    // The 4dp top padding separates consecutive sections. The icon is decorative, so it gets no
    // content description.
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(6.dp))
        }
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary)
    }
}

/** Satu baris "kunci ... nilai": kunci redup di kiri, nilai tebal di kanan. */
@Composable
fun KeyValue(key: String, value: String, valueColor: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        // The key is weighted, so it takes only the width left after the value is measured. This
        // pushes the value to the right edge, and a long value squeezes the key, which then wraps.
        Text(key, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // Color.Unspecified makes the value use the surrounding text colour unless the caller
        // supplies one, such as a status colour.
        Text(value, color = valueColor, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}

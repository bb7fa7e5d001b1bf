/*
 * Two pill-shaped labels. ModernTag picks its colour from a tone number and either fills the pill
 * with it or shows it faintly behind text in that colour. StatusBadge always uses the faint style
 * with a caller-given colour, and offers a compact size.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.ui.theme.DangerRed

/**
 * Label kecil berbentuk pil. tone: 0 netral, 1 utama, 2 merah, 3 biru; [selected] mengisi pil
 * dengan warnanya.
 */
@Composable
fun ModernTag(text: String, tone: Int = 0, selected: Boolean = false, modifier: Modifier = Modifier) {
    // Any tone other than 1, 2 or 3, including negative numbers, falls back to the muted neutral
    // colour.
    val c = when (tone) {
        1 -> MaterialTheme.colorScheme.primary
        2 -> DangerRed
        3 -> Color(0xFF2563EB)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The positional arguments are modifier, shape, color and contentColor. When selected, the
    // pill has a solid background with white text. Otherwise it uses the same colour at 12% alpha
    // behind text in the full colour.
    Surface(modifier, RoundedCornerShape(50), if (selected) c else c.copy(alpha = 0.12f), if (selected) Color.White else c) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/** Lencana status: teks tebal berwarna [color] di atas latar tipis warna yang sama. */
@Composable
fun StatusBadge(text: String, color: Color = MaterialTheme.colorScheme.primary, compact: Boolean = false) {
    // compact trims the padding from 10/3dp to 6/1dp and switches to the smaller label style for
    // tight rows.
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.14f), contentColor = color) {
        Text(
            text,
            Modifier.padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (compact) 1.dp else 3.dp),
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

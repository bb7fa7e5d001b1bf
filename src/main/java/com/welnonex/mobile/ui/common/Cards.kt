package com.welnonex.mobile.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.ui.BlinkingDot
import com.welnonex.mobile.ui.BlinkingStatus

/** Kartu dasar selebar layar dengan garis tepi tipis; isinya tanpa padding bawaan. */
@Composable
fun ModernCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

/** Kartu item daftar: ketuk untuk [onClick], tekan lama untuk [onLongClick] bila ada. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MikhCard(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModernCard(modifier.clip(MaterialTheme.shapes.large).combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
        Column(Modifier.padding(12.dp), content = content)
    }
}

/** Kotak angka ringkas: ikon, titik status opsional, nilai besar dan label. */
@Composable
fun StatTile(
    value: String,
    label: String,
    onClick: () -> Unit,
    icon: ImageVector,
    accentColor: Color,
    modifier: Modifier = Modifier,
    status: BlinkingStatus? = null,
) {
    Card(onClick = onClick, modifier = modifier, shape = MaterialTheme.shapes.large) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size(20.dp), tint = accentColor)
                Spacer(Modifier.weight(1f))
                if (status != null) {
                    if (status.blinking) BlinkingDot(status.color)
                    else Box(Modifier.size(10.dp).background(status.color, CircleShape))
                }
            }
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/*
 * Shows one muted message centred in all the space its parent allows, with 24dp padding so long
 * text stays off the edges.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Pesan di tengah layar saat tidak ada yang bisa ditampilkan. */
@Composable
fun EmptyView(text: String) {
    // fillMaxSize lets the box take the whole available area, so the text centres in that area
    // instead of sitting at the top.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

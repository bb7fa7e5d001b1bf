/*
 * Shows two PPP problem counts side by side as tappable tiles. The isolir count arrives as a plain
 * Int, while the offline count is taken from the size of the pppOffline list. Tapping a tile calls
 * AppState.resetTo with that tile's own Screen. Each tile gets its status from a different helper:
 * BlinkingStatus for isolir, blinkStatus for offline.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.ui.common.StatTile

// ════════════════════════════════════════════════════════
// PPP OFFLINE STATS ROW (2 kartu)
// ════════════════════════════════════════════════════════
@Composable
internal fun PppOfflineStatsRow(isolirCount: Int, pppOffline: List<PppSecret>) {
    // Blink hanya kalau ada isolir (indikator masalah aktif)
    val isolirBlink = BlinkingStatus(Color(0xFFC62828), isolirCount > 0)

    // A two-child row has one 10dp gap, and both tiles use weight 1, so a 320dp row gives each
    // tile (320 − 10) / 2 = 155dp.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment     = Alignment.Top,
    ) {
        // The error accent is fixed, but whether this tile blinks depends on the isolirBlink value
        // computed above.
        StatTile(
            value        = isolirCount.toString(),
            label        = "Isolir",
            modifier     = Modifier.weight(1f),
            onClick      = { AppState.resetTo(Screen.PppIsolir) },
            icon         = Icons.Default.Block,
            accentColor  = MaterialTheme.colorScheme.error,
            status       = isolirBlink,
        )
        // The count text is used twice here, once as the tile value and once as input to
        // blinkStatus with a green color.
        StatTile(
            value        = pppOffline.size.toString(),
            label        = "PPP Offline",
            modifier     = Modifier.weight(1f),
            onClick      = { AppState.resetTo(Screen.PppOffline) },
            icon         = Icons.Default.CloudOff,
            accentColor  = MaterialTheme.colorScheme.tertiary,
            status       = blinkStatus(pppOffline.size.toString(), Color(0xFF2E7D32)),
        )
    }
}

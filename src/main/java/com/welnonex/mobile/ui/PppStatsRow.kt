/*
 * Builds a three-tile row of PPP totals from a single PppCounts value: secrets, active sessions
 * and profiles. Each total is shown as its Int's toString text. Tapping any tile calls
 * AppState.resetTo with the matching Screen. Only the Active tile passes a status, so the Secrets
 * and Profiles tiles use the default status that StatTile's signature supplies.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.PppCounts
import com.welnonex.mobile.ui.common.StatTile

// ════════════════════════════════════════════════════════
// PPP STATS ROW (3 kartu)
// ════════════════════════════════════════════════════════
@Composable
internal fun PppStatsRow(ppp: PppCounts) {
    // The two 10dp gaps are taken out first, and the rest is split evenly across three weight-1
    // tiles, so a 320dp row gives each tile (320 − 20) / 3 = 100dp. Top alignment keeps tiles of
    // unequal height level at their top edge.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This tile passes no status argument.
        StatTile(
            value = ppp.secrets.toString(),
            label = "Secrets",
            modifier = Modifier.weight(1f),
            onClick = { AppState.resetTo(Screen.PppSecrets) },
            icon = Icons.Default.People,
            accentColor = MaterialTheme.colorScheme.tertiary,
        )
        // activeStatus receives the count as text plus both green and red, with showDot set to
        // true. No other tile in either row passes a dot flag.
        StatTile(
            value = ppp.active.toString(),
            label = "Active",
            modifier = Modifier.weight(1f),
            onClick = { AppState.resetTo(Screen.PppActive) },
            icon = Icons.Default.Wifi,
            accentColor = MaterialTheme.colorScheme.primary,
            status = activeStatus(
                ppp.active.toString(), Color(0xFF2E7D32), Color(0xFFC62828), showDot = true
            ),
        )
        // Like Secrets, this tile passes no status argument, and its accent uses the theme's
        // secondary color.
        StatTile(
            value = ppp.profiles.toString(),
            label = "Profiles",
            modifier = Modifier.weight(1f),
            onClick = { AppState.resetTo(Screen.PppProfiles) },
            icon = Icons.Default.Layers,
            accentColor = MaterialTheme.colorScheme.secondary,
        )
    }
}

/*
 * Stateless bar for moving a PeriodFilter. The arrows call shift with -1 or +1, the centre shows
 * the filter's label, and the chip toggles between a whole month and a single day. Every control
 * hands a new filter to onChange, and the bar shows nothing new until the caller feeds that filter
 * back.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.welnonex.mobile.util.PeriodFilter

/** Geser periode mundur/maju dan pilih antara sebulan penuh atau satu hari. */
@Composable
fun DateFilterBar(filter: PeriodFilter, onChange: (PeriodFilter) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // shift steps by one day while dayOnly is set and by one month otherwise. The same arrow
        // therefore moves a different distance depending on the chip.
        IconButton(onClick = { onChange(filter.shift(-1)) }) { Icon(Icons.Default.ChevronLeft, "Sebelumnya") }
        Text(filter.label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
        IconButton(onClick = { onChange(filter.shift(1)) }) { Icon(Icons.Default.ChevronRight, "Berikutnya") }
        // The toggle flips only dayOnly through copy and leaves year, month and day as they are.
        // Turning per-day back on returns to the day the filter kept.
        FilterChip(
            selected = filter.dayOnly,
            onClick = { onChange(filter.copy(dayOnly = !filter.dayOnly)) },
            label = { Text("Per hari") },
        )
    }
}

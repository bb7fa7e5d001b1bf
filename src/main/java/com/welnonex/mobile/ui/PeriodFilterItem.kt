/*
 * Shows a small label above a DateFilterBar inside a lazy list item. The bar reads and writes the
 * PeriodFilter held in the caller's MutableState, so a new selection updates that shared state and
 * recomposes whatever reads it.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.ui.common.DateFilterBar
import com.welnonex.mobile.util.PeriodFilter

@Composable
internal fun LazyItemScope.PeriodFilterItem(
    filterDelegate: MutableState<PeriodFilter>,
) {
    // Delegating through the passed state means assignments write back to the caller's state
    // rather than to a local copy.
    var filter by filterDelegate
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Periode laporan",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(
                start = 4.dp,
                top = 0.dp,
                end = 0.dp,
                bottom = 4.dp,
            ),
        )
        // The callback replaces the whole filter with the value the bar reports.
        DateFilterBar(filter, { pf -> filter = pf })
    }
}

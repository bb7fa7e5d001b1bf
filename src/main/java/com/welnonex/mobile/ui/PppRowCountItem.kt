/*
 * Shows one small lazy list label comparing the shown rows with all items, naming the filter when
 * it narrows the list.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.util.TagihanPelanggan

/** "N dari M pelanggan" label, with the active filter appended unless it is SEMUA. */
@Composable
internal fun LazyItemScope.PppRowCount(
    rows: List<TagihanPelanggan>,
    items: List<TagihanPelanggan>,
    filter: FilterTagihan
) {
    // The if is the right operand of +, so the suffix is joined on; for example, 3 rows of 10 with
    // a non-SEMUA filter reads "3 dari 10 pelanggan · " plus its label.
    Text(
        "${rows.size} dari ${items.size} pelanggan" +
            if (filter == FilterTagihan.SEMUA) "" else " · ${filter.label}",
        modifier = Modifier.padding(start = 2.dp, top = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

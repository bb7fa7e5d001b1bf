/*
 * Draws one lazy list item that fills the width, is at least 220 dp tall, and centres an icon
 * above a single message picked from the list, query and filter state.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.util.TagihanPelanggan

/** Empty state shown when there are no rows to list (no customers, no search hits, or none in the filter). */
@Composable
internal fun LazyItemScope.PppEmptyState(
    items: List<TagihanPelanggan>,
    query: String,
    filter: FilterTagihan
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 220.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is decorative, so its content description is null and accessibility
            // services skip it.
            Icon(
                Icons.Default.ReceiptLong,
                null,
                Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.secondary
            )
            Spacer(Modifier.height(8.dp))
            Text(
                when {
                    // Order matters: an empty items list wins over any query, so with no rows at
                    // all and query "abc" the first message is shown, not the search one.
                    items.isEmpty() -> "Belum ada pelanggan PPPoE di router ini"
                    // A whitespace-only query counts as no query and falls through to the filter
                    // message; a non-blank query is echoed exactly as typed, in quotes.
                    query.isNotBlank() -> "Tidak ada hasil untuk \"$query\""
                    else -> "Tidak ada pelanggan pada filter \"${filter.label}\""
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/*
 * Draws one list row for an item: a bold title with an optional small badge, one "label: value"
 * line per field, and an overflow button when actions exist. All text comes from the supplied
 * functions applied to the item. Tapping the button writes the item into the shared menuFor state,
 * which this row only sets and never clears.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RouterListRowContent(
    private val actions: List<Any>?,
    private val item: Any,
    private val itemFields: (Any) -> List<Pair<String, String>>,
    private val itemTitle: (Any) -> String,
    private val trailingBadge: (Any) -> String,
    private val menuFor: MutableState<Any?>,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        columnScope.apply {
            Row(
                Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) resolves against the enclosing Row, so this text column takes all
                // width left after the menu button, keeping the button at the row's end.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            itemTitle(item),
                            fontWeight = FontWeight.Bold
                        )
                        val trailing = trailingBadge(item)
                        // Blank badges, including whitespace-only ones, are skipped; the two
                        // leading spaces separate the badge from the title.
                        if (!trailing.isBlank()) {
                            Text(
                                text = "  $trailing",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 11.sp
                            )
                        }
                    }
                    // An empty field list leaves only the title line; each field is cut to one
                    // line.
                    for ((label, value) in itemFields(item)) {
                        Text(
                            "$label: $value",
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                    }
                }
                // Only the presence of actions is checked, so null and empty lists both hide the
                // button.
                if (!actions.isNullOrEmpty()) {
                    // The click lambda is remembered per item, and a tap replaces any earlier
                    // menuFor value with this row's item.
                    IconButton(
                        onClick = remember(item) { { menuFor.value = item } }
                    ) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                }
            }
        }
    }
}

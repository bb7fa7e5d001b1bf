/*
 * Shows a compact row with a tag icon, a label that depends on the username mode, and the batch
 * code in bold monospace. The row only reads `userMode` and `batchPreview` and changes no state.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The label reads "username = password" only when `userMode` is exactly "uc". Any other value,
 * including an empty string, shows the "username & password" label. `batchPreview` is displayed
 * exactly as passed in.
 */
@Composable
internal fun BatchTagPreviewRow(batchPreview: String, userMode: MutableState<String>) {
    // Pratinjau kode batch
    Row(
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The null content description leaves the icon without its own accessibility
                // label, so the text beside it carries the meaning.
                Icon(
                    Icons.Default.LocalOffer,
                    null,
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(10.dp))
                // A weight of 1f lets the column take all the width left after the icon and
                // spacer, so a long batch code wraps inside the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (userMode.value == "uc") "Tag batch voucher ini · username = password" else "Tag batch voucher ini · username & password",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Monospace and bold make each character of the batch code easy to read and
                    // compare.
                    Text(
                        batchPreview,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
}

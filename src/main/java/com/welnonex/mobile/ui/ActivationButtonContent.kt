/*
 * Reads busy from a MutableState that the caller owns and changes, so the content recomposes
 * between its two looks whenever that value flips; this function never writes it.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Isi tombol aktivasi: spinner saat sibuk, selain itu ikon kunci dan label.
@Composable
fun RowScope.ActivationButtonContent(busy: MutableState<Boolean>) {
    if (busy.value) {
        // Drawn in onPrimary, the colour for content on primary surfaces, at 18 dp so it fits the
        // button's row.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp
        )
    } else {
        // No content description, since the label beside it already names the action.
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text("Aktifkan", style = MaterialTheme.typography.labelLarge)
    }
}

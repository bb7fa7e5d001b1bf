/*
 * Shows a one-line count under the PPP secret list: a breakdown into normal and isolated secrets
 * with no query, or the number of matches otherwise.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.PppSecret

@Composable
private fun SecretsCountLabel(query: String, filtered: List<PppSecret>, items: MutableState<List<PppSecret>>) {
    // Both checks ignore case, so either field mentioning isolir counts once; normal is simply the
    // rest.
    val isolated = items.value.count {
        it.profile.contains("isolir", ignoreCase = true) || it.comment.contains("ISOLIR", ignoreCase = true)
    }
    // For example, 10 secrets with 3 isolated give "10 secret · 7 normal · 3 isolir".
    val text = if (query.isBlank()) {
        "${items.value.size} secret · ${items.value.size - isolated} normal · $isolated isolir"
    } else {
        "${filtered.size} hasil dari ${items.value.size} secret"
    }
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 2.dp, top = 4.dp, bottom = 1.dp)
    )
}

package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Search box bound directly to query, so every keystroke updates it and re-filters at once. A
 * single line keeps the field at a fixed height.
 */
@Composable
private fun QueryField(query: MutableState<String>) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Cari user / profile / server") },
        leadingIcon = {
            Icon(
                Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        trailingIcon = {
            if (query.value.isNotBlank()) {
                // Reset to empty so a blank query makes the count label switch back to its totals
                // view.
                TextButton(onClick = { query.value = "" }) { Text("Clear") }
            }
        },
        singleLine = true,
        shape = MaterialTheme.shapes.small
    )
}

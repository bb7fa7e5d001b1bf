/*
 * Single-line search box with a fixed search icon. The caller owns the text and receives every
 * edit through onValueChange.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Kotak pencarian satu baris; tombol hapus muncul selama ada teks. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, hint: String = "Cari...") {
    // The clear button exists only while value is non-empty. It clears by sending an empty string
    // through the same onValueChange callback, so the caller's state remains the only holder of
    // the text. The leading icon has no content description.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        singleLine = true,
        placeholder = { Text(hint) },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        trailingIcon = if (value.isNotEmpty()) {
            { IconButton(onClick = { onValueChange("") }) { Icon(Icons.Default.Close, "Hapus pencarian") } }
        } else null,
        shape = MaterialTheme.shapes.small,
    )
}

/*
 * Provides a read-only text field that opens a menu of fixed string options. The field shows
 * selected exactly as given, and the component keeps only whether the menu is open. The short
 * overload forwards to the full one with a plain Modifier. The full one wires the single expanded
 * flag to the box, to the trailing arrow icon and to the menu, whose items come from
 * DropdownFieldMenuContent.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Pilihan dari daftar tetap: field read-only yang membuka menu berisi [options]. */
@Composable
fun DropdownField(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // A separate overload keeps onSelect last, so screens can pass it as a trailing lambda.
    DropdownField(label, options, selected, onSelect, Modifier)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownField(
    label: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier,
) {
    // The open flag is remembered per call site, starts closed, and is reset when the field leaves
    // composition.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded.value, { expanded.value = it }, modifier) {
        // onValueChange ignores input and readOnly is set, so the text changes only when the
        // caller passes a new selected value.
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
            shape = MaterialTheme.shapes.small,
        )
        // A dismiss outside the menu closes it. The same state object, the option list and the
        // callback are all handed to the menu content.
        ExposedDropdownMenu(expanded.value, { expanded.value = false }) {
            DropdownFieldMenuContent(options, onSelect, expanded)
        }
    }
}

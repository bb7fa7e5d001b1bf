/*
 * Renders one menu item per option string, where clicking an item hands that string to the
 * caller's callback and then sets the shared expanded flag to false.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.DropdownFieldMenuContent(
    options: List<String>,
    onSelected: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
  options.forEach { option ->
    val onClick: () -> Unit =
        remember(onSelected, option) {
          {
            onSelected(option)
            // Close the menu once an option has been picked
            expanded.value = false
          }
        }
    DropdownMenuItem(
        text = { MonoText(option) },
        onClick = onClick,
    )
  }
}

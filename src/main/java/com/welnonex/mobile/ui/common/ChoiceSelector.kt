/*
 * Renders a labelled single-choice list with one clickable row per option, and each row's radio
 * button is marked when the option's id equals selected. The component holds no state of its own.
 * A tap on a row reports that option's id through onSelect, and the mark only moves once the
 * caller passes that id back as selected.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Pilihan tunggal berlabel: satu baris radio per [ChoiceOption]; [selected] adalah id-nya. */
@Composable
fun ChoiceSelector(label: String, options: List<ChoiceOption>, selected: String, onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Ids are compared by plain equality. If two options share an id, both rows show as
        // selected. If selected matches no id, no row is marked.
        options.forEach { o ->
            Row(
                Modifier.fillMaxWidth().clip(MaterialTheme.shapes.small)
                    .selectable(o.id == selected, role = Role.RadioButton) { onSelect(o.id) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onClick = null the button only displays the state. The click target and the
                // radio-button semantics come from the row's selectable modifier, so they are not
                // doubled.
                RadioButton(selected = o.id == selected, onClick = null, modifier = Modifier.padding(horizontal = 8.dp))
                Column {
                    Text(o.title, style = MaterialTheme.typography.bodyMedium)
                    // An empty subtitle draws no second line, so options with only a title keep a
                    // single-line height.
                    if (o.subtitle.isNotEmpty()) {
                        Text(o.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/*
 * Renders the number inside a batch chip as a small bold label. It is a composable function
 * object, so it can be passed wherever a `@Composable () -> Unit` content slot is expected.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Isi chip batch: label jumlah.
 */
internal class BatchChipCountLabel(
    private val count: Int,
    private val selected: Boolean,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The count is shown with a plain toString and no grouping or cap, so 1250 appears as
        // "1250". The text colour follows `selected`, using onSecondary only for a selected chip.
        Text(
            text = count.toString(),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = if (selected) MaterialTheme.colorScheme.onSecondary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
        )
    }

}

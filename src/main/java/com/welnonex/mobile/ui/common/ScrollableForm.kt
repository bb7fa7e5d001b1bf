/*
 * Wraps form content in a full-size column that scrolls vertically and places 10dp between
 * children.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Kolom formulir yang bisa digulir, dengan jarak antar-field yang seragam. */
@Composable
fun ScrollableForm(content: @Composable ColumnScope.() -> Unit) {
    // Scrolling is applied before padding, so the 16dp inset scrolls together with the content.
    // The scroll position is remembered for as long as the form stays in composition.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

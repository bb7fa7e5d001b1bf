package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Garis pemisah horizontal dengan jarak atas-bawah. */
@Composable
fun DividerH() {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
}

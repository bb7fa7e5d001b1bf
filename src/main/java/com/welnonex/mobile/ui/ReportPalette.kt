package com.welnonex.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.welnonex.mobile.ui.theme.SuccessGreen
import com.welnonex.mobile.ui.theme.Violet600

// Warna aksen panel laporan dan warna teks yang mengikuti tema.
val AccentBlue = Color(0xFF2563EB)
val AccentCyan = Color(0xFF0891B2)
val AccentPurple = Violet600
val AccentGreen = SuccessGreen
val TextColor: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface
val MutedText: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

package com.welnonex.mobile.ui.common

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

/** Teks berhuruf monospace, untuk nilai router (nama, alamat, kode) agar mudah dibaca. */
@Composable
fun MonoText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, fontFamily = FontFamily.Monospace)
}

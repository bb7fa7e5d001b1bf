package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Spinner selama [loading], pesan [error] dengan tombol coba lagi, selain itu [content]. */
@Composable
fun AsyncScreen(loading: Boolean, error: String?, onRetry: () -> Unit, content: @Composable () -> Unit) {
    LoadingErrorEmpty(loading, error, empty = false, onRetry = onRetry, content = content)
}

/** Seperti [AsyncScreen], ditambah [emptyText] saat datanya kosong ([empty]). */
@Composable
fun LoadingErrorEmpty(
    loading: Boolean,
    error: String?,
    empty: Boolean,
    emptyText: String = "Tidak ada data",
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier.fillMaxSize()) {
        when {
            loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            error != null -> CenterMessage(error, MaterialTheme.colorScheme.error, onRetry)
            empty -> CenterMessage(emptyText, MaterialTheme.colorScheme.onSurfaceVariant, null)
            else -> content()
        }
    }
}

@Composable
private fun CenterMessage(text: String, color: Color, onRetry: (() -> Unit)?) {
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(text, color = color, textAlign = TextAlign.Center)
        if (onRetry != null) OutlinedButton(onClick = onRetry, Modifier.padding(top = 12.dp)) { Text("Coba lagi") }
    }
}

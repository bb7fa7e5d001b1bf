package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RouterExportCardContent(
    private val text: String,
    private val exportName: MutableState<String>,
    private val context: Context,
    private val showText: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Copies the fields into locals so the nested lambdas below capture plain values instead
        // of reaching back through the enclosing instance.
        val text = this@RouterExportCardContent.text
        val exportName = this@RouterExportCardContent.exportName
        val context = this@RouterExportCardContent.context
        val showText = this@RouterExportCardContent.showText
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(12.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.CloudDownload, contentDescription = null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Export siap disimpan", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
            Spacer(Modifier.height(4.dp))
            // The line count comes from text.lines(), which counts an empty final line after a
            // trailing newline, so "a\nb\n" shows 3 baris and 4 karakter. The ".rsc" suffix here
            // is display only.
            Text("${exportName.value}.rsc · ${text.lines().size} baris · ${text.length} karakter", fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            // Both buttons use weight(1f), so they split the row width equally after the 8 dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Saves using whatever exportName holds at click time, so a rename made after this
                // card appears is still applied.
                Button(
                    onClick = { RouterBackupScreen_saveToPhone(context, exportName.value, text) },
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.small,
                    content = ComposableSingletonsRouterBackupScreenKt.lambda786239789
                )
                // Only sets showText to true and never clears it, so something outside this card
                // has to hide the text again.
                OutlinedButton(
                    onClick = { showText.value = true },
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.small,
                    content = ComposableSingletonsRouterBackupScreenKt.lambda2024832491
                )
            }
        }
    }
}

package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.ui.common.FormField

/**
 * Filter bulan dan tombol untuk memuat ulang data resume dari router.
 */
@Composable
internal fun LazyItemScope.ResumeReportItemActions(
    month: String,
    onMonth: (String) -> Unit,
    onLoad: () -> Unit
) {
    // The field takes weight 1f and the button 0.6f, so the field gets about 62% of the width left
    // after the spacer and the button about 38%.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        FormField(
            "Bulan (yyyy-MM)",
            month,
            onMonth,
            Modifier.weight(1f)
        )
        // Padding applies on every side, so this spacer leaves an 8dp gap between the field and
        // the button.
        Spacer(Modifier.padding(4.dp))
        // The caller sets loading and clears the old error before the request starts, so no
        // stale error shows while the new month loads.
        Button(
            onClick = onLoad,
            modifier = Modifier.weight(0.6f)
        ) { Text("Tampilkan") }
    }
}

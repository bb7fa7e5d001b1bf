package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.FormField

import kotlinx.coroutines.CoroutineScope
import kotlin.Triple

/**
 * Filter bulan dan tombol untuk memuat ulang data resume dari router.
 */
@Composable
internal fun LazyItemScope.ResumeReportItemActions(
    scope: CoroutineScope,
    session: RouterSession,
    month: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    routerRows: MutableState<List<Triple<String, Int, Int>>>
) {
    // The field takes weight 1f and the button 0.6f, so the field gets about 62% of the width left
    // after the spacer and the button about 38%.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        FormField(
            "Bulan (yyyy-MM)",
            readMonth(month),
            { writeMonth(month, it) },
            Modifier.weight(1f)
        )
        // Padding applies on every side, so this spacer leaves an 8dp gap between the field and
        // the button.
        Spacer(Modifier.padding(4.dp))
        // Loading is set to true and the old error is cleared before the request starts, so no
        // stale error shows while the new month loads.
        Button(
            onClick = {
                writeLoading(loading, true)
                writeError(error, null)
                loadReport(scope, session, month, routerRows, error, loading)
            },
            modifier = Modifier.weight(0.6f)
        ) { }
    }
}

package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.SectionHeader
import kotlinx.coroutines.CoroutineScope

/**
 * Header row for the router file list; reads and writes the shared files, loading and error states
 * through refreshRouterBackup.
 */
@Composable
internal fun LazyItemScope.RouterBackupHeaderItem(
    scope: CoroutineScope,
    session: RouterSession,
    files: MutableState<List<RouterFileInfo>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f)) {
            // The count in the title comes from files.value, so it updates whenever a refresh
            // replaces the list.
            SectionHeader(title = "File di Router (${files.value.size})")
        }
        // Disabled while loading.value is true, which keeps a second refresh from starting while
        // one is still running.
        IconButton(
            onClick = { refreshRouterBackup(scope, loading, error, session, files) },
            enabled = !loading.value
        ) {
            Icon(Icons.Default.Refresh, contentDescription = "Muat ulang")
        }
    }
}

package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the backup screen's shared state holders and passes them on unchanged, so the card body
 * reads and writes the same instances as the rest of the screen.
 */
internal class RouterBackupItem(
    private val name: MutableState<String>,
    private val password: MutableState<String>,
    private val scope: CoroutineScope,
    private val session: RouterSession,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val files: MutableState<List<RouterFileInfo>>,
    private val exportText: MutableState<String>,
    private val exportName: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Receives the MutableState objects themselves, not their values, so edits made inside
            // the card show up wherever else those states are read.
            RouterBackupCardBody(
                name,
                password,
                scope,
                session,
                busy,
                loading,
                error,
                files,
                exportText,
                exportName
            )
        }
    }
}

package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.RouterBackupRetryItem(
    scope: CoroutineScope,
    session: RouterSession,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    files: MutableState<List<RouterFileInfo>>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        // The !! throws if error.value is null, so this item must only be shown while an error
        // message is set.
        Text(error.value!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // Retry runs the same refreshRouterBackup call as the header button, with the same shared
        // states, so both reload paths behave the same.
        OutlinedButton(onClick = { refreshRouterBackup(scope, loading, error, session, files) }) {
            Text("Coba lagi")
        }
    }
}

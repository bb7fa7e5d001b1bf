package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.RouterBackupCardItem(text: String, exportName: MutableState<String?>, context: Context, showText: MutableState<Boolean>) {
    // Card shell for the backup text; the same MutableState holders are passed straight to the
    // content, so changes made inside reach the caller.
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        RouterBackupCardContent(text, exportName, context, showText)
    }
}

package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.RouterFileInfo
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.FormField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This class holds no state of its own. Every value is a MutableState owned by the caller, so
 * edits made here are seen directly by the enclosing screen.
 */
class RouterBackupFormContent(
    private val name: MutableState<String>,
    private val password: MutableState<String>,
    private val scope: CoroutineScope,
    private val session: RouterSession,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val files: MutableState<List<RouterFileInfo>>,
    private val exportText: MutableState<String?>,
    private val exportName: MutableState<String>
) {
    @Composable
    fun androidx.compose.foundation.layout.ColumnScope.Content() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            FormField("Nama file", name.value, { name.value = it })
            Spacer(Modifier.height(8.dp))
            FormField("Password backup (opsional)", password.value, { password.value = it }, password = true)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons read and set the same busy flag, so starting either a backup or an
                // export disables both until busy is cleared again.
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch { backupBlock(session, name, password, busy, scope, loading, error, files) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    shape = MaterialTheme.shapes.small,
                    contentPadding = PaddingValues(vertical = 11.dp),
                    content = { Text("Backup") }
                )
                // Export receives only the file name and not the password. Its result is delivered
                // through exportText and exportName.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        scope.launch { exportBlock(session, name, busy, exportText, exportName, scope, loading, error, files) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    shape = MaterialTheme.shapes.small,
                    contentPadding = PaddingValues(vertical = 11.dp),
                    content = { Text("Export .rsc") }
                )
            }
            Spacer(Modifier.height(8.dp))
            // This note explains why the app offers no download for .backup files. The API
            // protocol cannot carry binary files, so the export button is the only way to save the
            // configuration to the phone.
            Text(
                "File .backup bersifat biner dan hanya bisa diunduh lewat WinBox/FTP/SCP dari router — protokol API tidak bisa mengirim file biner. Pakai Export .rsc kalau mau simpan konfigurasi langsung ke HP.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
}

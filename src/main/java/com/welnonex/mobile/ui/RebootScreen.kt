package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.SectionHeader

import kotlinx.coroutines.launch

/** Restart & Shutdown: reboot, matikan router, dan hapus user hotspot expired — masing-masing dikonfirmasi. */
@Composable
fun RebootScreen() {
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Which command waits for confirmation: "reboot", "shutdown" or "expired".
    val confirm = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("Pembersihan")
        OutlinedButton(onClick = { confirm.value = "expired" }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
            Text("Hapus User Hotspot Expired")
        }
        SectionHeader("Zona Bahaya")
        Button(
            onClick = { confirm.value = "reboot" }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF6C00)),
        ) { Text("Reboot Router") }
        Button(
            onClick = { confirm.value = "shutdown" }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text("Shutdown Router") }
        if (message.value.isNotBlank()) {
            Text(message.value, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
    }

    confirm.value?.let { what ->
        ConfirmDialog(
            when (what) { "reboot" -> "Reboot Router"; "shutdown" -> "Shutdown Router"; else -> "Hapus User Expired" },
            when (what) {
                "reboot" -> "Reboot router \"${session.name}\" sekarang? Koneksi internet akan terputus sesaat."
                "shutdown" -> "Matikan router \"${session.name}\"? Router harus dinyalakan manual kembali!"
                else -> "Hapus semua hotspot user yang sudah expired?"
            },
            when (what) { "reboot" -> "Reboot"; "shutdown" -> "Shutdown"; else -> "Hapus" },
            onConfirm = {
                confirm.value = null; busy.value = true
                scope.launch {
                    try {
                        when (what) {
                            "reboot" -> rebootRouter(session, busy, message)
                            "shutdown" -> shutdownRouter(session, busy, message)
                            else -> removeExpiredUsers(session, busy, message)
                        }
                    } catch (e: Exception) { busy.value = false; message.value = e.message ?: "Gagal" }
                }
            },
            onDismiss = { confirm.value = null },
        )
    }
}

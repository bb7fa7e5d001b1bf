/*
 * Shows a form for adding an IP binding to the selected router session and saves it through
 * WelnonexRepository. Each field lives in remembered state, and the save button launches
 * submitBinding in the screen's coroutine scope. submitBinding clears the busy flag through a
 * callback, shows a toast, and pops the screen only on success.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.ScrollableForm
import kotlinx.coroutines.launch

@Composable
fun AddBindingScreen() {
    // Without a selected session the screen renders nothing, so every later step can rely on s
    // being non-null.
    val s = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    var mac by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("all") }
    var comment by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("yes") } // bypassed default (open access)
    var busy by remember { mutableStateOf(false) }
    ScrollableForm {
        Text("Tambah IP Binding", style = MaterialTheme.typography.titleMedium)
        FormField("MAC Address", mac, { mac = it }, hint = "AA:BB:CC:DD:EE:FF")
        FormField("IP Address", address, { address = it }, hint = "192.168.88.10")
        DropdownField("Server", listOf("all"), server, { server = it })
        // The pairs are reduced to their first element, so the dropdown lists and stores the raw
        // "yes" or "no". The readable meaning appears only in the caption below.
        DropdownField("Tipe", listOf("yes" to "bypassed", "no" to "regular").map { it.first }, type, { type = it })
        Text(
            if (type == "yes") "bypassed = user tanpa login" else "regular = user wajib login",
            style = MaterialTheme.typography.bodySmall
        )
        FormField("Comment", comment, { comment = it })
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                busy = true
                scope.launch {
                    submitBinding(s, mac, address, server, comment, type) { busy = it }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && mac.isNotBlank() && address.isNotBlank()
        ) { ButtonContent(busy) }
    }
}

/** "yes" dibuat sebagai bypassed, selain itu regular; sukses kembali ke daftar binding. */
private suspend fun submitBinding(
    s: RouterSession, mac: String, address: String, server: String, comment: String, type: String,
    setBusy: (Boolean) -> Unit
) {
    // Any exception from the repository call becomes false, so a thrown error and a rejected add
    // both show the failure toast.
    val ok = runCatching {
        WelnonexRepository.addIpBinding(s, mac.trim(), address.trim(), server, comment.trim(), bypassed = type == "yes")
    }.getOrDefault(false)
    setBusy(false)
    AppState.toast(if (ok) "Binding ditambahkan" else "Gagal menambah binding")
    // On failure the screen stays open with the entered values, so the user can correct them and
    // retry.
    if (ok) AppState.pop()
}

@Composable
private fun ButtonContent(busy: Boolean) {
    Text(if (busy) "Menyimpan..." else "Simpan Binding")
}

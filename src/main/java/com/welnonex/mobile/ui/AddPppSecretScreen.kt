/*
 * Renders a form for creating a PPP secret on the session held in AppState.selected. It shows a
 * spinner, then an error view with a retry, or the form, based on state that loadMeta updates from
 * a coroutine. The form fields live in remembered Compose state until the save button sends them
 * to submitPppSecret. The busy flag turns the save button off while that call runs.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.util.RemoteIpHint
import kotlinx.coroutines.launch

/**
 * Add a PPP secret. Loads the router's PPP profiles, seeds the remote address
 * from the router's suggestion, and saves the billing day.
 */
@Composable
fun AddPppSecretScreen() {
    // With no selected session the composable returns at once and renders nothing.
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()

    // Both profiles and profile start as "default", so the dropdown has a value before the
    // router's list arrives.
    var profiles by remember { mutableStateOf(listOf("default")) }
    var ipHint by remember { mutableStateOf<RemoteIpHint?>(null) }
    var loadingMeta by remember { mutableStateOf(true) }
    var metaError by remember { mutableStateOf<String?>(null) }

    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var profile by remember { mutableStateOf("default") }
    var service by remember { mutableStateOf("any") }
    var localAddress by remember { mutableStateOf("") }
    var remoteAddress by remember { mutableStateOf("") }
    var coordinates by remember { mutableStateOf("") }
    var dueDay by remember { mutableStateOf(0) }
    var comment by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // loadMeta resets the loading and error flags itself, so the first load and the retry button
    // follow the same path through the spinner.
    fun loadMeta() {
        loadingMeta = true
        metaError = null
        scope.launch {
            try {
                val meta = WelnonexRepository.pppFormMeta(session)
                // An empty profile list leaves the earlier profiles and profile values alone and
                // shows the error view. The IP hint below is still stored.
                if (meta.profiles.isNotEmpty()) {
                    profiles = meta.profiles
                    profile = meta.profiles.first()
                } else {
                    metaError = "Router belum punya PPP profile — buat dulu di PPP Profiles."
                }
                ipHint = meta.ipHint
                // A suggestion fills remoteAddress only while it is blank, so a reload never
                // overwrites an address the user already typed.
                meta.ipHint?.suggestion?.let { suggested ->
                    if (remoteAddress.isBlank()) remoteAddress = suggested
                }
            } catch (error: Exception) {
                // Exceptions without a message fall back to a fixed text, so metaError is never
                // null after a failure.
                metaError = error.message ?: "Gagal memuat PPP profile dari router"
            } finally {
                // The finally always clears loadingMeta, even on failure, so the screen moves on
                // from the spinner to either the error view or the form.
                loadingMeta = false
            }
        }
    }

    // Keyed on session.id, so loadMeta runs on first composition and again whenever that id
    // changes.
    LaunchedEffect(session.id) { loadMeta() }

    // The early returns set the order: loading wins over an error, and an error wins over the
    // form. The form therefore only renders after a load succeeds.
    if (loadingMeta) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(10.dp))
                Text("Memuat PPP profile dari router...", fontSize = 13.sp)
            }
        }
        return
    }
    metaError?.let { error ->
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            // Retry calls loadMeta, which sets loadingMeta again, so the spinner replaces this
            // view until the load finishes.
            OutlinedButton(onClick = { loadMeta() }) {
                Text("Coba lagi", fontSize = 12.sp)
            }
        }
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Tambah PPP Secret", style = MaterialTheme.typography.titleMedium)

        SectionHeader("Data Secret")
        FormField("Name", name, { name = it })
        FormField("Password", password, { password = it }, isSecret = true)

        val services = listOf("any", "pppoe", "pptp", "l2tp", "ovpn", "sstp")
        DropdownField("Service", services, service, { service = it })
        DropdownField("Profile PPP", profiles, profile, { profile = it })
        FormField("Local Address (opsional)", localAddress, { localAddress = it })

        FormField(
            "Remote Address (opsional)", remoteAddress, { remoteAddress = it },
            supporting = ipHint?.let { "Saran: ${it.suggestion}" } ?: "",
        )
        ipHint?.let { hint ->
            Row(Modifier.fillMaxWidth().padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Terakhir ${hint.lastUsed} • pool ${hint.pool} • ${hint.usedCount} IP terpakai",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // The button is disabled while the field already equals the suggestion, so it only
                // lights up after the user edits the address.
                TextButton(
                    onClick = { remoteAddress = hint.suggestion },
                    enabled = remoteAddress != hint.suggestion,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) { Text("Pakai ${hint.suggestion}", fontSize = 11.sp) }
            }
        }

        FormField(
            "Coordinates (opsional)", coordinates, { coordinates = it },
            supporting = "Lat, Lng — contoh: -6.200, 106.816",
        )

        SectionHeader("Billing")
        // Index 0 means no billing day. It is followed by 28 labels, "Tanggal 01" through "Tanggal
        // 28". Days are capped at 28.
        val dueDays = listOf("Tidak ada") + (1..28).map { "Tanggal ${"%02d".format(it)}" }
        DropdownField(
            "Hari Penagihan", dueDays,
            if (dueDay == 0) "Tidak ada" else "Tanggal ${"%02d".format(dueDay)}",
            { sel -> dueDay = if (sel == "Tidak ada") 0 else sel.substringAfter("Tanggal ").toIntOrNull() ?: 0 },
        )

        FormField("Comment", comment, { comment = it })
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                busy = true
                scope.launch {
                    // The finally clears busy even when submitPppSecret throws, so the button comes
                    // back after a failed save.
                    try {
                        // The arguments are the current field values, with dueDay passed as 0 when
                        // no billing day is chosen.
                        submitPppSecret(
                            session,
                            name,
                            password,
                            profile,
                            service,
                            comment,
                            localAddress,
                            remoteAddress,
                            coordinates,
                            dueDay,
                        )
                    } finally {
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && name.isNotBlank() && password.isNotBlank(),
        ) { Text(if (busy) "Menyimpan..." else "Simpan Secret") }
        Spacer(Modifier.height(24.dp))
    }
}

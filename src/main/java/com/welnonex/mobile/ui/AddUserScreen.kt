/*
 * Renders a Compose form for creating a hotspot user on the router of the currently selected
 * session. On entry, a coroutine fetches the hotspot servers, the user profiles and the comments
 * of existing users. While it runs, a spinner replaces the form; if it fails, an error with a
 * retry button does. After loading, each field lives in remembered state, and the batch dropdown
 * is turned into a comment string on every recomposition. The save button sends everything to the
 * repository's addUser call and reports the outcome through AppState toasts.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.UserProfile
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.ScrollableForm
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.util.Formatters
import com.welnonex.mobile.util.VoucherBatch

import kotlinx.coroutines.launch

/**
 * commentFinal tests batchChoice against these two labels before looking up a real batch, so they
 * take precedence over any batch display text.
 */
private const val BATCH_NONE = "(tanpa batch)"
private const val BATCH_MANUAL = "(ketik manual…)"

/** Tambah user hotspot — server, profile dan batch dimuat dari router. */
@Composable
fun AddUserScreen() {
    // With no selected session the composable draws nothing and exits before any remember call
    // runs.
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()

    var loadingMeta by remember { mutableStateOf(true) }
    var metaError by remember { mutableStateOf<String?>(null) }
    // The list always starts with "all", and loadMeta puts it in front of whatever the router
    // returns, so that choice exists even when the router lists no servers.
    var servers by remember { mutableStateOf(listOf("all")) }
    var profiles by remember { mutableStateOf<List<UserProfile>>(emptyList()) }
    var batches by remember { mutableStateOf<List<VoucherBatch>>(emptyList()) }

    var server by remember { mutableStateOf("all") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This stays empty until loadMeta picks a profile, and the save button remains disabled while
    // it is blank.
    var profile by remember { mutableStateOf("") }
    var timeLimit by remember { mutableStateOf("") }
    var dataLimit by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("MB") }
    var batchChoice by remember { mutableStateOf(BATCH_NONE) }
    var batchManual by remember { mutableStateOf("") }

    // busy disables the save button and shows its spinner for the span of one addUser call.
    var busy by remember { mutableStateOf(false) }
    // savedOk is never set back to false here, so once one user is saved the confirmation line
    // stays under the button.
    var savedOk by remember { mutableStateOf(false) }

    // It resets both flags synchronously so the spinner appears at once. Servers and profiles are
    // then fetched in sequence, so an exception from either skips the rest and becomes metaError.
    // The finally block clears loadingMeta on both paths.
    fun loadMeta() {
        loadingMeta = true; metaError = null
        scope.launch {
            try {
                servers = listOf("all") + WelnonexRepository.hotspotServers(session)
                val ps = WelnonexRepository.userProfiles(session)
                profiles = ps
                // With no profiles the form could never be submitted, so this case is shown as an
                // error. On each reload the first profile replaces the earlier choice.
                if (ps.isNotEmpty()) profile = ps.first().name
                else metaError = "Router tidak punya user profile hotspot — buat dulu di User Profile."
                // Daftar batch bersifat opsional; bila gagal dimuat, dianggap kosong.
                batches = runCatching {
                    // The batch list is built from the comments of all users already on the
                    // router.
                    VoucherBatch.sortedDistinct(WelnonexRepository.users(session).map { it.comment })
                }.getOrDefault(emptyList())
            } catch (e: Exception) {
                metaError = e.message ?: "Gagal memuat server/profile dari router"
            } finally {
                loadingMeta = false
            }
        }
    }
    // The effect is keyed on session.id, so the fetch runs on first composition and again whenever
    // the selected session's id changes.
    LaunchedEffect(session.id) { loadMeta() }

    // Because of these early returns, the form below is composed only after a load that ended
    // without metaError.
    if (loadingMeta) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(); Spacer(Modifier.height(10.dp))
                Text("Memuat server & profile dari router...", fontSize = 13.sp)
            }
        }
        return
    }
    if (metaError != null) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text(metaError ?: "", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = { loadMeta() }) { Text("Coba Lagi") }
        }
        return
    }

    // profItem is null when no loaded profile has the chosen name, and then the validity and price
    // line is not shown.
    val profItem = profiles.firstOrNull { it.name == profile }
    val batchOptions = (listOf(BATCH_NONE) + batches.map { it.display } + listOf(BATCH_MANUAL))
    // The comment is worked out again on each recomposition. The none choice gives "", the manual
    // choice gives the trimmed typed text, and a listed batch maps from its display text back to
    // its raw comment, falling back to "" when no batch matches.
    val commentFinal = when {
        batchChoice == BATCH_NONE -> ""
        batchChoice == BATCH_MANUAL -> batchManual.trim()
        else -> batches.firstOrNull { it.display == batchChoice }?.raw ?: ""
    }

    ScrollableForm {
        SectionHeader("Tambah User Hotspot")

        DropdownField("Server", servers, server, { server = it })
        FormField("Username", name, { name = it })
        FormField("Password", password, { password = it }, isPassword = true)

        DropdownField("Profile", profiles.map { it.name }, profile, { profile = it })
        profItem?.let {
            // A blank price is formatted as "0" instead of being passed through empty.
            val mp = Formatters.formatMoney(it.price.ifBlank { "0" }, session.currency)
            Text("Masa aktif: ${it.validity.ifBlank { "-" }}  •  Harga: $mp",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }

        FormField("Time Limit", timeLimit, { timeLimit = it }, hint = "contoh: 1d, 2h30m, 30m (kosongkan = tanpa limit)")

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FormField("Data Limit", dataLimit, { dataLimit = it }, modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number)
            DropdownField("Satuan", listOf("MB", "GB"), unit, { unit = it }, Modifier.weight(1f))
        }

        DropdownField("Batch (comment)", batchOptions, batchChoice, { batchChoice = it })
        // The manual field shows only for the manual choice, but batchManual keeps its text when
        // another option is picked.
        if (batchChoice == BATCH_MANUAL) {
            FormField("Comment manual", batchManual, { batchManual = it }, hint = "misal: vc-16/10/2026 : 1jam")
        }
        Text("Batch menentukan tanggal & grup voucher — nanti bisa difilter dan dihapus sekaligus di menu Hotspot Users.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)

        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                busy = true
                scope.launch {
                    try {
                        // The data limit is typed in MB or GB; the router takes bytes.
                        val bytes = ((dataLimit.toDoubleOrNull() ?: 0.0) * (if (unit == "GB") 1024L * 1024 * 1024 else 1024L * 1024)).toLong()
                        // addUser returns a success flag and a message. On failure the message is
                        // toasted and every field keeps its value.
                        val (ok, msg) = WelnonexRepository.addUser(
                            session, server = server, name = name.trim(), password = password,
                            profile = profile, timeLimit = timeLimit.trim(),
                            dataLimit = bytes.toString(), comment = commentFinal
                        )
                        if (!ok) { AppState.toast(msg); return@launch }
                        AppState.toast("User disimpan di router.")
                        savedOk = true
                        // Only the username, password and manual comment are cleared, so the
                        // server, profile, limits and batch carry over to the next user.
                        name = ""; password = ""; batchManual = ""
                    } catch (e: Exception) {
                        AppState.toast(e.message ?: "Gagal menyimpan user")
                    } finally { busy = false }
                }
            },
            enabled = !busy && name.isNotBlank() && password.isNotBlank() && profile.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            if (busy) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White); Spacer(Modifier.width(8.dp)) }
            Text("Simpan User")
        }
        if (savedOk) Text("✓ Tersimpan. Tambah user lagi atau kembali ke daftar.",
            color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
    }
}

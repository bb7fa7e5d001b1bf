/*
 * Shows a form to edit the PPP secret stored in AppState.editingPppSecret for the selected
 * session, and saves it through the repository. When the screen first shows a given secret id, it
 * loads the profile names and reloads the secret. The secret's comment is then split into a
 * billing day, coordinates and plain text. The save button stays disabled until that reload sets
 * prefilled, and a successful save pops the screen off AppState.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.SectionHeader
import kotlinx.coroutines.launch

@Composable
fun EditPppSecretScreen() {
    // With no selected session the composable returns without drawing anything, because every
    // repository call below needs one.
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    val target = AppState.editingPppSecret
    // With no secret chosen, only a message and a back button are shown, and the return skips all
    // form state.
    if (target == null) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text("Secret tidak dipilih."); OutlinedButton(onClick = { AppState.pop() }) { Text("Kembali") }
        }
        return
    }
    // Form state (matches Add Secret, pre-filled)
    var profiles by remember { mutableStateOf(listOf(target.profile)) }
    var name by remember { mutableStateOf(target.name) }
    var password by remember { mutableStateOf(target.password) }
    var profile by remember { mutableStateOf(target.profile) }
    var service by remember { mutableStateOf(target.service.ifBlank { "any" }) }
    // Local address, coordinates, billing day and comment start empty because they are filled only
    // from the reloaded secret; saving waits for that reload (prefilled).
    var localAddr by remember { mutableStateOf("") }
    var remoteAddr by remember { mutableStateOf(target.remoteAddress) }
    var coordinates by remember { mutableStateOf("") }
    // A billing day of 0 means none; it maps to the first dropdown option and is sent as null.
    var billingDay by remember { mutableStateOf(0) }
    var comment by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var prefilled by remember { mutableStateOf(false) }

    // Keyed on target.id, so the load runs again only when a different secret is edited, not on
    // recomposition.
    LaunchedEffect(target.id) {
        try {
            val loadedProfiles = WelnonexRepository.pppProfileNames(session)
            // An empty result is ignored so the dropdown keeps the profile it already shows.
            if (loadedProfiles.isNotEmpty()) profiles = loadedProfiles
        } catch (e: Exception) {
            // Keep the current profile list when loading fails
        }
        // Pre-fill from fresh secret data (also parses billing tags from comment)
        val fresh = runCatching { WelnonexRepository.pppSecrets(session).find { it.id == target.id } }.getOrNull() ?: target
        name = fresh.name; password = fresh.password; profile = fresh.profile
        service = fresh.service.ifBlank { "any" }; localAddr = fresh.localAddress
        remoteAddr = fresh.remoteAddress
        val raw = fresh.comment
        // Takes the digits of the first [Due:n] tag; for "Rumah [Due:05] <-6.2,106.8>" this gives
        // 5, and with no tag it gives 0.
        billingDay = Regex("\\[Due:(\\d+)\\]").find(raw)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // Coordinates are the text inside the first <...> pair, which is "-6.2,106.8" in the
        // example above.
        coordinates = Regex("<([^>]*)>").find(raw)?.groupValues?.get(1).orEmpty()
        var displayComment = raw
        // Each known tag is removed along with its trailing whitespace, so the example becomes
        // "Rumah <-6.2,106.8>", then "Rumah " once the angle brackets go, and "Rumah" after the
        // trim.
        displayComment = displayComment.replace(Regex("\\[Due:.*?\\]\\s*"), "")
        displayComment = displayComment.replace(Regex("\\[Paid:.*?\\]\\s*"), "")
        displayComment = displayComment.replace(Regex("\\[OldProfile:.*?\\]\\s*"), "")
        displayComment = displayComment.replace(Regex("\\[OldLocal:.*?\\]\\s*"), "")
        displayComment = displayComment.replace(Regex("\\[OldRemote:.*?\\]\\s*"), "")
        // ISOLIR is removed wherever it occurs, even inside a longer word.
        displayComment = displayComment.replace(Regex("ISOLIR\\s*"), "")
        displayComment = displayComment.replace(Regex("<[^>]*>"), "").trim()
        comment = displayComment
        // Set only after every field is filled, so a save cannot send partly loaded values.
        prefilled = true
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Edit PPP Secret", style = MaterialTheme.typography.titleMedium)
        Text("Sama seperti form Add Secret di WELNONEX (ppp/addsecret.php).", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

        SectionHeader("Data Secret")
        FormField("Name", name, { name = it })
        FormField("Password", password, { password = it }, secret = true)
        DropdownField("Service", listOf("any", "pppoe", "pptp", "l2tp", "ovpn", "sstp"), service) { service = it }
        DropdownField("Profile", profiles, profile) { profile = it }
        FormField("Local Address (opsional)", localAddr, { localAddr = it })
        FormField("Remote Address (opsional)", remoteAddr, { remoteAddr = it })
        FormField("Coordinates (opsional)", coordinates, { coordinates = it }, placeholder = "Lat, Lng — contoh: -6.200, 106.816")

        SectionHeader("Billing")
        // The options are the placeholder plus days 1 to 28, zero-padded so that a parsed 5
        // matches the option built by the same format.
        val billingOptions = listOf("Tidak ada") + (1..28).map { "Tanggal ${"%02d".format(it)}" }
        val selectedBilling = if (billingDay == 0) "Tidak ada" else "Tanggal ${"%02d".format(billingDay)}"
        DropdownField("Hari Penagihan", billingOptions, selectedBilling) { value ->
            billingDay = if (value == "Tidak ada") 0 else value.substringAfter("Tanggal ").toIntOrNull() ?: 0
        }
        Text("Digunakan Billing Automation: lewat tanggal ini + masa tenggang, user otomatis diisolir.", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        FormField("Comment", comment, { comment = it })

        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                loading = true
                scope.launch {
                    // Name, addresses, coordinates and comment are trimmed, but the password is
                    // sent as typed; the returned message is always shown.
                    val (ok, msg) = WelnonexRepository.editPppSecret(
                        session, target.id, name.trim(), password, service, profile,
                        localAddr.trim(), remoteAddr.trim(), coordinates.trim(), billingDay.takeIf { it != 0 }, comment.trim(),
                    )
                    loading = false
                    AppState.toast(msg)
                    // Only a successful save leaves the screen, so on failure the typed values
                    // stay for another try.
                    if (ok) AppState.pop()
                }
            },
            enabled = !loading && prefilled && name.isNotBlank() && profile.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (loading) "Menyimpan..." else "Simpan Perubahan") }
        Spacer(Modifier.height(16.dp))
    }
}

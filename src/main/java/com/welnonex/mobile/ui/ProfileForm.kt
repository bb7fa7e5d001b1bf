/*
 * Renders a form for creating or editing a hotspot user profile and hands the caller a normalized
 * ProfileFormData on submit. Field values are seeded from an optional existing profile and reset
 * whenever that profile's id changes. Address-pool and parent-queue choices are loaded from the
 * router for the selected session. The form needs a selected session in AppState and draws nothing
 * without one.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.UserProfile
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.ui.common.SoftDivider

/** Mode expired ala Welnonex: 0 = tanpa expired; selain itu pakai validitas. */
val profileExpModes = listOf(
    "0" to "Tanpa expired (tanpa harga)",
    "rem" to "Hapus user saat expired",
    "ntf" to "Set limit 1s saat expired",
    "remc" to "Hapus + catat penjualan di router",
    "ntfc" to "Limit 1s + catat penjualan di router",
)

/**
 * Form user profile hotspot; kolom memakai FormField.
 */
@Composable
fun ProfileForm(
    initial: UserProfile?,
    submitLabel: String,
    busy: Boolean,
    onSubmit: (ProfileFormData) -> Unit,
) {
    // Returning here happens before any state is remembered, so with no selected session the form
    // renders nothing at all.
    val session = AppState.selected ?: return

    // Every field is remembered with initial?.id as key, so a profile with a different id (or
    // switching to null) re-seeds all values, while edits survive recomposition for the same id.
    var name by remember(initial?.id) { mutableStateOf(initial?.name ?: "") }
    // A missing or blank shared-users value becomes "1", the same fallback applied on submit.
    var sharedUsers by remember(initial?.id) { mutableStateOf(initial?.sharedUsers?.ifBlank { "1" } ?: "1") }
    var rateLimit by remember(initial?.id) { mutableStateOf(initial?.rateLimit ?: "") }
    val initMode = initial?.expMode?.ifBlank { null }
    // A missing or blank expiry mode falls back to "0", the no-expiry mode.
    var expMode by remember(initial?.id) { mutableStateOf(initMode ?: "0") }
    var validity by remember(initial?.id) { mutableStateOf(initial?.validity?.ifBlank { null } ?: "1d") }
    // A stored price of "0" is shown as an empty field, e.g. "0" -> "" but "5000" stays "5000";
    // selling price below follows the same rule.
    var price by remember(initial?.id) { mutableStateOf(initial?.price?.takeIf { it.isNotBlank() && it != "0" } ?: "") }
    var sellingPrice by remember(initial?.id) { mutableStateOf(initial?.sellingPrice?.takeIf { it.isNotBlank() && it != "0" } ?: "") }
    var lockUser by remember(initial?.id) { mutableStateOf(initial?.lockUser?.ifBlank { null } ?: "no") }
    var addressPool by remember(initial?.id) { mutableStateOf(initial?.addressPool?.ifBlank { null } ?: "none") }
    // Unlike the other fields, parent queue is not read from initial and always starts at "none",
    // even when editing.
    var parentQueue by remember(initial?.id) { mutableStateOf("none") }

    // These lists are not keyed on the profile id, so fetched options persist across profile
    // changes and reload only when session.id changes.
    var pools by remember { mutableStateOf(listOf("none")) }
    var queues by remember { mutableStateOf(listOf("none")) }
    // Muat daftar pool & queue dari router; bila gagal, daftar tetap "none".
    LaunchedEffect(session.id) {
        // runCatching swallows any failure, leaving just "none"; distinct drops a second "none" if
        // the fetched list also contains it.
        runCatching { WelnonexRepository.addressPools(session) }.getOrNull()?.let { pools = (listOf("none") + it).distinct() }
        runCatching { WelnonexRepository.parentQueues(session) }.getOrNull()?.let { queues = (listOf("none") + it).distinct() }
    }

    val expLabels = profileExpModes.map { it.first }
    // The current selection is appended so a saved pool missing from the fetched list still
    // appears, e.g. pools ["none","p1"] with addressPool "old" gives ["none","p1","old"].
    val poolOptions = (pools + addressPool).filter { it.isNotBlank() }.distinct()
    val queueOptions = (queues + parentQueue).filter { it.isNotBlank() }.distinct()

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("Identitas Profile")
        FormField("Nama Profile", name, { name = it }, enabled = !busy)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FormField("Shared Users", sharedUsers, { sharedUsers = it }, enabled = !busy,
                keyboard = androidx.compose.ui.text.input.KeyboardType.Number, modifier = Modifier.weight(1f))
            FormField("Rate Limit (2M/5M)", rateLimit, { rateLimit = it }, enabled = !busy, modifier = Modifier.weight(1f))
        }

        SoftDivider()
        SectionHeader("Masa Aktif & Harga")
        // A code outside the known list (such as one loaded from the profile) is added as an
        // option so the dropdown can still show it; its description line below then comes out
        // empty.
        DropdownField("Expired Mode", if (expLabels.contains(expMode)) expLabels else expLabels + expMode, expMode, { expMode = it })
        Text(profileExpModes.firstOrNull { it.first == expMode }?.second.orEmpty(),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // In mode "0" the validity field is hidden, but its value is kept and still sent on
        // submit.
        if (expMode != "0") {
            FormField("Validity (mis. 1d, 3h, 7d)", validity, { validity = it }, enabled = !busy)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FormField("Harga Modal", price, { price = it }, enabled = !busy,
                keyboard = androidx.compose.ui.text.input.KeyboardType.Number, modifier = Modifier.weight(1f))
            FormField("Harga Jual", sellingPrice, { sellingPrice = it }, enabled = !busy,
                keyboard = androidx.compose.ui.text.input.KeyboardType.Number, modifier = Modifier.weight(1f))
        }

        SoftDivider()
        SectionHeader("Jaringan & Pembatasan")
        DropdownField("Lock User (ikat MAC)", listOf("no", "yes"), lockUser, { lockUser = it })
        DropdownField("Address Pool", poolOptions, addressPool, { addressPool = it })
        DropdownField("Parent Queue", queueOptions, parentQueue, { parentQueue = it })

        Spacer(Modifier.height(4.dp))
        Text(
            "Catatan: script on-login Welnonex dibuat otomatis agar voucher yang di-generate " +
                "mengikuti masa aktif ini (termasuk hapus/limit user di router saat expired). " +
                "Mengubah profile akan menulis ulang script tersebut, jadi voucher lama tetap " +
                "ikut aturan baru.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        // On submit the name is trimmed and whitespace runs become "-" ("My Plan  A" ->
        // "My-Plan-A"), and a "none" pool or queue is sent as an empty string.
        Button(
            enabled = !busy && name.isNotBlank(),
            onClick = {
                onSubmit(ProfileFormData(
                    name = name.trim().replace("\\s+".toRegex(), "-"),
                    sharedUsers = sharedUsers.trim().ifBlank { "1" },
                    rateLimit = rateLimit.trim(),
                    expMode = expMode,
                    validity = validity.trim(),
                    price = price.trim(),
                    sellingPrice = sellingPrice.trim(),
                    lockUser = lockUser,
                    addressPool = addressPool.trim().takeIf { it != "none" } ?: "",
                    parentQueue = parentQueue.trim().takeIf { it != "none" } ?: "",
                ))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Menyimpan..." else submitLabel) }
    }
}

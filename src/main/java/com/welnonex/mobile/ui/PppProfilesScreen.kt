/*
 * Lists the router's PPP profiles and edits them in a dialog. RouterListScreen is given the
 * loader, the row fields and the Edit, Enable/Disable and delete actions. Edit and the + button
 * both put a profile into form, and a blank id marks it as new. The dialog copies form into five
 * text states and calls addPppProfile or updatePppProfile with trimmed values. On success it
 * closes and bumps muatUlang, which rebuilds the list.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import com.welnonex.mobile.R
import com.welnonex.mobile.data.PppProfile
import com.welnonex.mobile.data.WelnonexRepository

import kotlinx.coroutines.launch

/** Profile PPP di router: daftar, tambah, edit, enable/disable, hapus. */
@Composable
fun PppProfilesScreen() {
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    // Profile di form: baru (id kosong) dari tombol +, atau yang diedit; null = form tertutup.
    var form by remember { mutableStateOf<PppProfile?>(null) }
    // Dinaikkan setelah simpan, supaya daftar dibuat ulang dan dimuat lagi dari router.
    var muatUlang by remember { mutableIntStateOf(0) }
    // key() disposes the list's composition and its remembered state whenever muatUlang changes,
    // so RouterListScreen starts from scratch.
    key(muatUlang) {
        // The Enable/Disable label flips with p.disabled, and its action sends the opposite value.
        // The + button opens the form with an all-blank, enabled profile.
        RouterListScreen(
            loader = { WelnonexRepository.pppProfiles(session) },
            itemKey = { it.id },
            itemTitle = { it.name },
            itemFields = {
                listOf(
                    "Local" to it.localAddress.ifBlank { "-" },
                    "Remote" to it.remoteAddress.ifBlank { "-" },
                    "Rate limit" to it.rateLimit.ifBlank { "-" },
                    "Komentar" to it.comment.ifBlank { "-" },
                )
            },
            itemActions = { p ->
                listOf(
                    "Edit" to { form = p },
                    (if (p.disabled) "Enable" else "Disable") to
                        { WelnonexRepository.setPppProfileDisabled(session, p.id, !p.disabled) },
                    "Hapus profile" to { WelnonexRepository.removePppProfile(session, p.id) },
                )
            },
            trailingBadge = { if (it.disabled) "DISABLED" else "" },
            emptyText = "Belum ada profile PPP",
            fab = { FloatingActionButton(onClick = { form = PppProfile("", "", "", "", "", "", false) }) { Text("+") } },
        )
    }

    // Field states are keyed to p, so opening another profile starts from that profile's values
    // instead of the last typed text.
    form?.let { p ->
        val name = remember(p) { mutableStateOf(p.name) }
        val local = remember(p) { mutableStateOf(p.localAddress) }
        val remote = remember(p) { mutableStateOf(p.remoteAddress) }
        val rate = remember(p) { mutableStateOf(p.rateLimit) }
        val comment = remember(p) { mutableStateOf(p.comment) }
        // Saving is enabled only when the untrimmed name is not blank, so a name made only of
        // spaces cannot be submitted.
        AlertDialog(
            onDismissRequest = { form = null },
            title = { Text(if (p.id.isBlank()) "Tambah PPP Profile" else "Edit PPP Profile") },
            text = { Column { EditPppProfileFields(name, local, remote, rate, comment) } },
            confirmButton = {
                TextButton(enabled = name.value.isNotBlank(), onClick = {
                    scope.launch {
                        // Adds when the id is blank, otherwise updates by id. All five values are
                        // trimmed, and an exception counts as failure through getOrDefault(false).
                        val ok = runCatching {
                            if (p.id.isBlank()) WelnonexRepository.addPppProfile(session, name.value.trim(),
                                local.value.trim(), remote.value.trim(), rate.value.trim(), comment.value.trim())
                            else WelnonexRepository.updatePppProfile(session, p.id, name.value.trim(),
                                local.value.trim(), remote.value.trim(), rate.value.trim(), comment.value.trim())
                        }.getOrDefault(false)
                        // The toast names the trimmed value, so "  pppoe-10M " is reported as
                        // pppoe-10M.
                        AppState.toast(if (ok) "Profile ${name.value.trim()} disimpan" else "Gagal menyimpan profile")
                        // On failure the form stays open with the typed values, so the user can
                        // correct them and try again.
                        if (ok) { form = null; muatUlang++ }
                    }
                }) { Text("Simpan") }
            },
            dismissButton = { TextButton(onClick = { form = null }) { Text("Batal") } },
        )
    }
}

/**
 * Each field reads from and writes straight into the caller's MutableState, so edits are visible
 * to the caller without a save step. Values are stored exactly as typed, with no trimming or
 * validation here.
 */
@Composable
private fun EditPppProfileFields(
    name: MutableState<String>,
    local: MutableState<String>,
    remote: MutableState<String>,
    rate: MutableState<String>,
    comment: MutableState<String>,
) {
    // Fields appear in parameter order: name, local, remote, rate limit, comment.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text(stringResource(R.string.ppp_profile_field_name)) }
    )
    OutlinedTextField(
        value = local.value,
        onValueChange = { local.value = it },
        label = { Text(stringResource(R.string.ppp_profile_field_local)) }
    )
    OutlinedTextField(
        value = remote.value,
        onValueChange = { remote.value = it },
        label = { Text(stringResource(R.string.ppp_profile_field_remote)) }
    )
    OutlinedTextField(
        value = rate.value,
        onValueChange = { rate.value = it },
        label = { Text(stringResource(R.string.ppp_profile_field_rate)) }
    )
    // The comment field uses the PPP table's column label rather than a profile-specific field
    // string.
    OutlinedTextField(
        value = comment.value,
        onValueChange = { comment.value = it },
        label = { Text(stringResource(R.string.ppp_col_comment)) }
    )
}

/*
 * Shows a voucher-generation form for the router session in AppState.selected. It first loads
 * hotspot server names and user profiles from WelnonexRepository, showing a spinner, or an error
 * with a retry button, until both arrive. Form inputs live in remembered state. The chosen profile
 * and comment feed VoucherBatch, which builds a batch string that is previewed and then passed
 * unchanged to generateVouchers. The Generate button parses quantity and length, rejects bad
 * values with a toast and keeps busy true while the generation coroutine runs.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.KeyboardType

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.UserProfile
import com.welnonex.mobile.ui.common.ChoiceOption
import com.welnonex.mobile.ui.common.ChoiceSelector
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.ScrollableForm
import com.welnonex.mobile.util.VoucherBatch

import kotlinx.coroutines.launch

@Composable
fun GenerateUsersScreen() {
    // With no selected session the composable emits nothing and returns, so session can be used as
    // non-null everywhere below.
    val session = AppState.selected ?: return
    // The scope belongs to this composition, so the loadMeta and generate coroutines are cancelled
    // when the screen leaves the composition.
    val scope = rememberCoroutineScope()

    // Server & profile dimuat dari router. Kalau router belum punya user profile
    // hotspot, form tidak ditampilkan dan yang muncul pesan error.
    var servers by remember { mutableStateOf(listOf("all")) }
    var profiles by remember { mutableStateOf(listOf<UserProfile>()) }
    // Starts true so that the first frame shows the spinner, not a form with an empty profile
    // list, before LaunchedEffect has run loadMeta.
    var loadingMeta by remember { mutableStateOf(true) }
    var metaError by remember { mutableStateOf<String?>(null) }

    // Starts at "all", which loadMeta always puts first in servers, so the dropdown holds a valid
    // value before and after loading.
    var server by remember { mutableStateOf("all") }
    // Stays empty until loadMeta picks the first profile; the Generate button stays disabled while
    // it is blank.
    var profile by remember { mutableStateOf("") }
    // Numeric inputs are kept as raw strings and parsed only when Generate is pressed.
    var qty by remember { mutableStateOf("5") }
    var userMode by remember { mutableStateOf("up") } // up | uc (voucher-code mode)
    // Holds the key of a charTypes pair, not its label; the dropdown below converts between the
    // two.
    var charType by remember { mutableStateOf("mix1") }
    var length by remember { mutableStateOf("4") }
    var prefix by remember { mutableStateOf("") }
    var timeLimit by remember { mutableStateOf("") }
    var dataLimit by remember { mutableStateOf("") }
    var dataUnit by remember { mutableStateOf("MB") }
    var comment by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // Clears the error and shows the spinner, then fetches servers and profiles one after the
    // other in a coroutine. A failure in either call lands in the catch, and finally clears
    // loadingMeta so that either the form or the error view appears. Example: servers [hs1] with
    // profiles [] gives servers [all, hs1] and the no-profile message.
    fun loadMeta() {
        loadingMeta = true
        metaError = null
        scope.launch {
            try {
                // "all" is prepended so it stays selectable whatever list the router reports.
                servers = listOf("all") + WelnonexRepository.hotspotServers(session)
                val p = WelnonexRepository.userProfiles(session)
                profiles = p
                if (p.isNotEmpty()) {
                    // Every load resets the choice to the first profile, replacing any profile
                    // picked earlier.
                    profile = p.first().name
                } else {
                    metaError = "Router tidak punya user profile hotspot \u2014 buat dulu di User Profile."
                }
            } catch (e: Exception) {
                // An exception without a message falls back to the generic text.
                metaError = e.message ?: "Gagal memuat server/profile dari router"
            } finally {
                loadingMeta = false
            }
        }
    }
    // Keyed on session.id, so metadata reloads when the selected router changes but not on each
    // recomposition.
    LaunchedEffect(session.id) { loadMeta() }

    // The early return keeps the whole form out of the composition while loading.
    if (loadingMeta) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(10.dp))
                Text("Memuat server & profile dari router...", fontSize = 13.sp)
            }
        }
        return
    }
    // Reached both for a router with no profiles and for a failed request; Coba lagi reruns
    // loadMeta, which switches back to the spinner.
    if (metaError != null) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top) {
            Text(metaError ?: "", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = { loadMeta() }) { Text("Coba lagi") }
        }
        return
    }

    // Each pair is the key used for generation and the label shown in the dropdown. Labels must
    // stay unique, because a selection is mapped back to its key by label.
    val charTypes = listOf(
        "lower" to "huruf kecil", "upper" to "huruf besar", "upplow" to "besar+kecil",
        "mix" to "huruf+angka kecil", "mix1" to "huruf besar+angka", "mix2" to "campur semua"
    )

    // Profil terpilih (untuk ditampilkan validity/harganya di info kecil di bawah)
    val selectedProfile = profiles.firstOrNull { it.name == profile }

    ScrollableForm {
        Text("Generate Voucher", style = MaterialTheme.typography.titleMedium)

        DropdownField("Server", servers, server, { server = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            DropdownField(
                "Profile", profiles.map { it.name }, profile,
                { profile = it }, Modifier.weight(1f)
            )
            // Enabled only when the profile name matches a loaded profile. The profile object is
            // stored in AppState.editingProfile before EditProfile is pushed, so it is in place
            // when that screen is shown.
            FilledIconButton(
                onClick = {
                    selectedProfile?.let {
                        AppState.editingProfile = it
                        AppState.push(Screen.EditProfile)
                    }
                },
                enabled = selectedProfile != null,
                shape = MaterialTheme.shapes.small,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                ),
            ) { Icon(Icons.Filled.Edit, contentDescription = "Edit profile") }
        }
        if (selectedProfile != null) {
            // A blank validity is shown as - and a blank price as 0.
            Text(
                "Masa aktif: ${selectedProfile.validity.ifBlank { "-" }}  \u2022  Harga: ${selectedProfile.price.ifBlank { "0" }}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FormField(
                "Jumlah", qty, { qty = it }, Modifier.weight(1f),
                keyboardType = KeyboardType.Number,
            )
            FormField(
                "Panjang karakter", length, { length = it }, Modifier.weight(1f),
                keyboardType = KeyboardType.Number,
            )
        }

        ChoiceSelector(
            "Mode username & password",
            listOf(
                ChoiceOption(
                    "uc", "Username = password",
                    "Satu kode saja yang dicetak di voucher (voucher code)",
                ),
                ChoiceOption(
                    "up", "Username & password",
                    "Dua kode berbeda \u2014 dicetak User dan Pass",
                ),
            ),
            userMode, { userMode = it },
        )

        // If charType matches no key, the raw key is shown as the selected value.
        val charLabel = charTypes.firstOrNull { it.first == charType }?.second ?: charType
        // The callback looks up the key for the chosen label; a label with no match leaves
        // charType unchanged.
        DropdownField("Tipe karakter", charTypes.map { it.second }, charLabel,
            { lbl -> charTypes.firstOrNull { it.second == lbl }?.let { charType = it.first } })

        FormField("Prefix (opsional)", prefix, { prefix = it })

        FormField("Time Limit", timeLimit, { timeLimit = it },
            supportingText = "contoh: 1d, 3h, 30m")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FormField(
                "Data Limit", dataLimit, { dataLimit = it }, Modifier.weight(1f),
                keyboardType = KeyboardType.Number,
            )
            DropdownField(
                "Satuan", listOf("MB", "GB"), dataUnit,
                { dataUnit = it }, Modifier.weight(1f)
            )
        }
        FormField("Comment (opsional)", comment, { comment = it })

        // Pratinjau label batch untuk voucher yang akan dibuat
        val createdLabel = VoucherBatch.label(profile, comment)
        // The mode passed to VoucherBatch is "vc" for username = password and "up" otherwise, so
        // the batch string differs between the two modes. The same string is later sent to
        // generation and to the batch history, so the preview matches what is stored.
        val previewBatch = VoucherBatch.build(if (userMode == "uc") VoucherBatch.MODE_VC else VoucherBatch.MODE_UP, createdLabel)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // u is the text after the first ; and p the text before it. When there is no ; both
            // calls return the whole batch string.
            val u = previewBatch.substringAfter(";")
            val p = previewBatch.substringBefore(";")
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Batch:", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) { append("User") }
                        append(" = ")
                        withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) { append(u) }
                        append(";")
                        withStyle(SpanStyle(color = MaterialTheme.colorScheme.secondary)) { append("Pass") }
                        append(" = ")
                        withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) {
                            // In uc mode the Pass part shows * in place of p.
                            append(if (userMode == "uc") "*" else p)
                        }
                    },
                    fontSize = 12.sp,
                )
                // The full batch string is shown as the comment each generated user will carry.
                Text("Komentar tiap user: $previewBatch", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }

        Text(
            "Semua voucher dari batch ini bisa difilter dan dihapus sekaligus di menu Hotspot Users \u2192 baris filter batch. " +
            "PDF dicetak A4 landscape, 49 voucher per lembar (7 \u00d7 7) dengan garis potong.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))

        // Disabled while a run is in progress and while no profile is chosen. On click, a quantity
        // that fails to parse counts as 0 and a length that fails to parse counts as 4, so a blank
        // length passes as 4 but a blank quantity is rejected. Example: quantity 10 with length 2
        // fails the length check, shows the toast and starts nothing. All form values are wrapped
        // in fresh state objects when they are passed, so generateVouchers receives a snapshot
        // taken at click time.
        Button(
            enabled = !busy && profile.isNotBlank(),
            onClick = {
                val n = qty.toIntOrNull() ?: 0
                val len = length.toIntOrNull() ?: 4
                if (n <= 0 || len < 3) { AppState.toast("Jumlah harus > 0 dan panjang minimal 3"); return@Button }
                busy = true
                scope.launch {
                    // generateVouchers reports success or failure as a toast and opens the Voucher
                    // screen when users were created; it only reads the values passed here.
                    generateVouchers(
                        session, n, len, previewBatch,
                        dataLimit = mutableStateOf(dataLimit), dataUnit = mutableStateOf(dataUnit),
                        server = mutableStateOf(server), userMode = mutableStateOf(userMode),
                        charType = mutableStateOf(charType), prefix = mutableStateOf(prefix), profile = mutableStateOf(profile),
                        timeLimit = mutableStateOf(timeLimit), comment = mutableStateOf(comment),
                        profiles = mutableStateOf(profiles), busy = mutableStateOf(true),
                    )
                    // Runs only after generateVouchers returns and re-enables the button. The busy
                    // argument passed above is a new state object, so the screen's own busy flag
                    // is cleared only here.
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Memproses..." else "Generate") }
    }
}

/*
 * Edits the payment details shown to isolated customers, saves them through AppState and installs
 * the isolation setup on the selected router session. The five text fields are seeded from
 * AppState.isolirTemplate into local remembered state, and current() bundles them into an
 * IsolirTemplate whenever a save or install needs one. Router work runs in coroutines from
 * rememberCoroutineScope, and a shared busy flag disables the save, install and check buttons
 * until that work finishes. The install step list and the router status are held in state and
 * shown below the buttons, and a toggle shows a preview built from the unsaved field values.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

import com.welnonex.mobile.data.IsolirTemplate
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.PrimaryActionButton
import com.welnonex.mobile.ui.common.ScrollableForm
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.ui.common.SoftDivider
import com.welnonex.mobile.ui.common.StatusBadge

import kotlinx.coroutines.launch

@Composable
fun IsolirTemplateScreen() {
    // Read on every recomposition. A null value means no router session is chosen, which disables
    // install and check and shows the warning further down.
    val s = AppState.selected
    val scope = rememberCoroutineScope()
    val tpl = AppState.isolirTemplate
    // remember has no key, so the fields take their values from tpl only on first composition. A
    // later change to AppState.isolirTemplate does not reset what the user has typed while this
    // screen stays composed.
    var bank by remember { mutableStateOf(tpl.bank) }
    var account by remember { mutableStateOf(tpl.account) }
    var accountName by remember { mutableStateOf(tpl.accountName) }
    var phone by remember { mutableStateOf(tpl.phone) }
    var info by remember { mutableStateOf(tpl.info) }

    // Shared by checkStatus and the install coroutine, so only one router operation can be started
    // from this screen at a time.
    var busy by remember { mutableStateOf(false) }
    var lastResult by remember { mutableStateOf<List<String>>(emptyList()) }
    // Null until the first check or install reports a value. The "Status di Router" section stays
    // hidden until then.
    var status by remember { mutableStateOf<WelnonexRepository.IsolirSetupStatus?>(null) }
    var showPreview by remember { mutableStateOf(false) }

    // Reads the state at call time, so each caller gets the field values as they are at that
    // moment.
    fun current() = IsolirTemplate(bank, account, accountName, phone, info)
    // Sets busy, fetches the setup status and shows the exception message, or a fallback text, as
    // a toast on failure. The finally block clears busy even after an error, so the buttons
    // re-enable. A failed check leaves the previous status in place.
    fun checkStatus(session: RouterSession) {
        scope.launch {
            busy = true
            try { status = WelnonexRepository.isolirSetupStatus(session) }
            catch (e: Exception) { AppState.toast(e.message ?: "Gagal membaca status router") }
            finally { busy = false }
        }
    }

    ScrollableForm {
        ModernCard {
            Text("Halaman ini ditampilkan ke pelanggan yang sedang diisolir.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }

        // ---------- Informasi pembayaran ----------
        SectionHeader("Informasi Pembayaran", Icons.Default.Payments)
        FormField("Nama Bank", bank, { bank = it }, placeholder = "BCA")
        FormField("No. Rekening", account, { account = it },
            keyboardType = KeyboardType.Number, placeholder = "1234567890")
        FormField("Atas Nama", accountName, { accountName = it },
            placeholder = "Nama pemilik rekening")
        FormField("No. HP / WhatsApp", phone, { phone = it },
            keyboardType = KeyboardType.Phone, placeholder = "08xxxxxxxxxx")
        Text("Informasi Isolir", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
        OutlinedTextField(info, { info = it }, Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text("Informasi untuk pelanggan") },
            minLines = 3,
            shape = MaterialTheme.shapes.small)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top) {
            // Replaces only the info text. Bank, account, name and phone are left as typed.
            TextButton(onClick = { info = IsolirTemplate.DEFAULT_INFO }) { Text("Isi Default") }
        }

        // ---------- Simpan template ----------
        PrimaryActionButton("Simpan Template", {
            // Stores the template through AppState only and makes no router call.
            AppState.saveIsolirTemplate(current())
            AppState.toast("Template isolir disimpan")
        }, enabled = !busy, icon = Icons.Default.Save)

        // ---------- Pasang di router ----------
        SectionHeader("Pasang di Router", Icons.Default.CloudUpload)
        Text(
            "Memasang / memperbarui: halaman pembayaran (webproxy/error.html), profile PPP " +
                "on-up/on-down, web proxy, aturan deny-all, dan rule NAT redirect. " +
                "RouterOS 6 maupun 7 didukung.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The label switches to the progress text whenever busy is set, including during a status
        // check and not only during an install.
        PrimaryActionButton(if (busy) "Memasang…" else "Pasang / Perbarui di Router", {
            // s is a captured local val, so after this guard it is non-null inside the coroutine
            // below.
            if (s == null) return@PrimaryActionButton
            // Saving before installing makes the stored copy match what is sent, even when the
            // install later fails.
            AppState.saveIsolirTemplate(current())
            scope.launch {
                // The template is rebuilt inside the coroutine, so it reflects the fields when
                // the coroutine starts. If setup throws, both lastResult and status keep their
                // previous values.
                runIsolirInstall(s, current(), { busy = it }, { lastResult = it }, { status = it })
            }
        }, enabled = s != null && !busy, icon = Icons.Default.CloudUpload)
        // s?.let hands checkStatus a non-null session. A null s does nothing, though the button is
        // disabled in that case anyway.
        OutlinedButton(onClick = { s?.let { checkStatus(it) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = s != null && !busy) {
            Text("Cek Kesiapan Router")
        }
        if (s == null) {
            Text("Belum ada router terpilih — pilih session dulu untuk memasang.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }

        status?.let { st ->
            SectionHeader("Status di Router")
            ModernCard {
                // Shows a single row built from the ok flag and the detail text of the fetched
                // status.
                StatusRow("Status", st.ok, st.detail)
            }
        }

        // ---------- Hasil pemasangan ----------
        if (lastResult.isNotEmpty()) {
            SectionHeader("Hasil Pemasangan")
            ModernCard {
                // A step is coloured as an error when it starts with "Gagal" or contains "gagal".
                // The check is case-sensitive, so "Profile gagal" turns red while "Profile GAGAL"
                // does not.
                lastResult.forEach { step ->
                    Text(step,
                        color = if (step.startsWith("Gagal") || step.contains("gagal"))
                            MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // ---------- Preview ----------
        SectionHeader("Contoh Halaman")
        // The preview reads the live field state rather than the saved template, so unsaved edits
        // appear immediately.
        TextButton(onClick = { showPreview = !showPreview }) {
            Text(if (showPreview) "Sembunyikan" else "Tampilkan")
        }
        if (showPreview) {
            ModernCard {
                Text("Bank: $bank", style = MaterialTheme.typography.bodySmall)
                Text("No. Rekening: $account", style = MaterialTheme.typography.bodySmall)
                Text("Atas Nama: $accountName", style = MaterialTheme.typography.bodySmall)
                Text("No. HP / WhatsApp: $phone", style = MaterialTheme.typography.bodySmall)
                Text(info, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                IsolirTemplateErrorText(bank, account, accountName, phone, info)
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Puts the label on the left, where weight gives it the remaining width, and a badge on the right.
 * The badge reads "SIAP" in a fixed green when ok and "BELUM" in the theme error colour otherwise.
 */
@Composable
private fun StatusRow(label: String, ok: Boolean, detail: String = "") {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            StatusBadge(if (ok) "SIAP" else "BELUM",
                if (ok) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error)
        }
        // The default empty detail, or one that is only whitespace, skips the second line. The
        // divider is drawn in both cases.
        if (detail.isNotBlank()) {
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        }
        SoftDivider()
    }
}

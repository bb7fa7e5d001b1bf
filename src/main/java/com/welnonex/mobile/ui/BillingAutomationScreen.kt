/*
 * Drives a Compose screen that reads the billing-automation state of the selected router session
 * and lets the user install it with a grace period, run it at once, switch its scheduler, or
 * remove it. Status flows from the repository into the `status` state, which decides every label
 * and which action buttons appear. A shared `busy` flag is set before each action coroutine starts
 * and is cleared by the helper through a callback, which disables the action buttons in the
 * meantime. Install, scheduler toggle and uninstall end by calling `loadStatus`, so the cards then
 * show the router's new state.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.BillingAutomationStatus
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.MessageDialog
import com.welnonex.mobile.ui.common.SectionHeader

import kotlinx.coroutines.launch

@Composable
fun BillingAutomationScreen() {
    // With no selected session the composable returns before creating any state, so nothing is
    // drawn until one is chosen.
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    // Starts as a default-constructed status, so the cards show their not-installed and
    // no-scheduler branches until the first load finishes.
    var status by remember { mutableStateOf(BillingAutomationStatus()) }
    // Held as text because it backs the text field. It stays "3" until a load finds an installed
    // script and replaces it with that script's grace period.
    var grace by remember { mutableStateOf("3") }
    // One flag covers all actions. A button press sets it true synchronously, so a second tap
    // cannot start another job before the coroutine runs.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var uninstall by remember { mutableStateOf(false) }

    // Each call launches its own coroutine in the remembered scope. `loading` drives the progress
    // bar and is reset in `finally`, so it clears on both success and failure. Errors become a
    // toast and leave the previous `status` in place.
    fun loadStatus() {
        scope.launch {
            loading = true
            try {
                status = WelnonexRepository.billingAutomationStatus(session)
                // Only an installed script has a meaningful grace period; otherwise whatever the
                // user has typed is kept.
                if (status.scriptInstalled) {
                    grace = status.gracePeriod.toString()
                }
            } catch (e: Exception) {
                AppState.toast("Gagal memuat status: ${e.message}")
            } finally {
                loading = false
            }
        }
    }

    // Keyed on the session id, so a load runs on first composition and again whenever a different
    // router session is selected.
    LaunchedEffect(session.id) { loadStatus() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Billing Automation", style = MaterialTheme.typography.titleMedium)
        Text(
            "Isolir otomatis pelanggan PPP yang menunggak pembayaran, persis fitur WELNONEX (ppp/pppbilling.php).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        OutlinedButton(
            onClick = { AppState.push(Screen.PanduanIsolir) },
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small
        ) { Text("Panduan Lengkap & FAQ Isolir") }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())

        SectionHeader("Status Automation di Router")
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Row {
                    Text("Script Auto-Isolir-Billing", Modifier.weight(1f), fontSize = 13.sp)
                    Text(
                        if (status.scriptInstalled) "TERPASANG" else "BELUM ADA",
                        color = if (status.scriptInstalled) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                if (status.scriptInstalled) {
                    Text("Run count: ${status.runCount}", fontSize = 12.sp)
                    // Blank timestamps from the router show as a dash rather than an empty value.
                    Text("Terakhir jalan: ${status.lastStarted.ifBlank { "-" }}", fontSize = 12.sp)
                    Text(
                        "Masa tenggang: ${status.gracePeriod} hari",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row {
                    Text("Scheduler (tiap 00:05)", Modifier.weight(1f), fontSize = 13.sp)
                    // The label checks existence first, so a missing scheduler reads as absent
                    // even if the disabled flag is set. The color follows `status.active` on its
                    // own, whichever label branch was taken.
                    Text(
                        when {
                            !status.schedulerExists -> "TIDAK ADA"
                            status.schedulerDisabled -> "NONAKTIF"
                            else -> "AKTIF"
                        },
                        color = if (status.active) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Interval and next run are shown only when the scheduler exists.
                if (status.schedulerExists) {
                    Text("Interval: ${status.schedulerInterval.ifBlank { "-" }}", fontSize = 12.sp)
                    Text("Next run: ${status.nextRun.ifBlank { "-" }}", fontSize = 12.sp)
                }
            }
        }

        SectionHeader("Masa Tenggang & Pemasangan")
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                val installed = status.scriptInstalled
                Text(
                    if (installed) "Ubah masa tenggang" else "Pasang Billing Automation",
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    if (installed) "Mengubah masa tenggang akan menginstal ulang script"
                    else "Isi masa tenggang (hari) lalu tekan Instal",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // Non-digits are stripped on every keystroke, so "3a" becomes "3" and "-5" becomes
                // "5". The field can still be left empty.
                OutlinedTextField(
                    value = grace, onValueChange = { v -> grace = v.filter { it.isDigit() } },
                    label = { Text("Masa tenggang (hari)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                // The same button serves both first install and reinstall. `installScript`
                // receives the raw text plus callbacks to clear `busy` and to reload.
                Button(
                    onClick = {
                        busy = true
                        scope.launch { installScript(session, grace, { busy = it }, { loadStatus() }) }
                    },
                    enabled = !busy, modifier = Modifier.fillMaxWidth()
                ) { Text(if (busy) "Menginstal..." else "Instal / Ubah Masa Tenggang") }
            }
        }

        SectionHeader("Aksi")
        // The run, scheduler and uninstall actions appear only once the script is reported
        // installed.
        if (status.scriptInstalled) {
            Button(
                onClick = {
                    busy = true
                    scope.launch { runNow(session, { busy = it }, { message = it }) }
                },
                enabled = !busy, modifier = Modifier.fillMaxWidth()
            ) { Text("Jalankan Sekarang") }
            if (status.schedulerExists) {
                OutlinedButton(
                    onClick = {
                        busy = true
                        scope.launch { toggleScheduler(session, status, { busy = it }, { loadStatus() }) }
                    },
                    enabled = !busy, modifier = Modifier.fillMaxWidth()
                ) { Text(if (status.schedulerDisabled) "Aktifkan Jadwal" else "Matikan Jadwal") }
            }
            // Only opens the confirmation dialog; it does not set `busy`.
            OutlinedButton(
                onClick = { uninstall = true },
                enabled = !busy, modifier = Modifier.fillMaxWidth()
            ) { Text("Uninstall Billing Automation") }
        }

        SectionHeader("Cara Kerja")
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Column(Modifier.padding(14.dp)) {
                Text("1. Tiap hari jam 00:05 scheduler memicu Auto-Isolir-Billing di MikroTik.")
                Text("2. Script membaca komentar tiap secret tipe payment=record|notice|paid|isolir.")
                Text("3. Tanggal komentar yang sudah lewat (+ masa tenggang) → secret di-enable=no + active dicabut, pelanggan dapat profile tenggang berbatas.")
                Text("4. Pelanggan bayar → v-welnonex set paid=yes:/confirm periode-baru → koneksi jadi bersih saat login ulang, profile terisolir otomatis dibersihkan saat disconnect.")
                Spacer(Modifier.height(6.dp))
                Text("Script ditulis langsung — tanpa file .rsc, tanpa script lama tersimpan, seperti routeros/ini-install.rsc (welnonex-v3 official Mikrotik Sripts).", fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog stays up as long as `message` holds text, and dismissing it sets `message` back
    // to null.
    message?.let { m -> MessageDialog(m) { message = null } }
    if (uninstall) {
        // Both confirm and cancel close the dialog first. Confirm then launches the uninstall and
        // hands it `loadStatus` to refresh afterwards.
        ConfirmDialog(
            "Hapus Billing Automation?",
            "Script dan scheduler akan dihapus dari MikroTik. Data penagihan di komentar secret tidak berubah.",
            "Hapus",
            { uninstall = false; scope.launch { uninstallAndReload(session) { loadStatus() } } },
            { uninstall = false }
        )
    }
}

/** Installs (or reinstalls with a new grace period) the billing script, then reloads the status. */
private suspend fun installScript(session: RouterSession, grace: String, busy: (Boolean) -> Unit, reload: () -> Unit) {
    // The repository returns a pair whose first element is ignored here, so only its message is
    // used. Text that does not parse as an Int sends 0: both an empty field and "99999999999",
    // which overflows Int, end up as 0. A thrown exception becomes a false pair carrying its
    // message, or fallback text when it has none.
    val (_, msg) = runCatching { WelnonexRepository.installBillingAutomation(session, grace.toIntOrNull() ?: 0) }
        .getOrElse { false to (it.message ?: "Gagal menginstal billing automation") }
    // Clearing busy before the toast and reload re-enables the buttons even when the install
    // failed.
    busy(false)
    AppState.toast(msg)
    // Reload runs last so the status card and grace field pick up what the router now reports.
    reload()
}

/** Runs the script now and hands the result read back from the router log to the dialog. */
private suspend fun runNow(session: RouterSession, busy: (Boolean) -> Unit, show: (String) -> Unit) {
    // A failure yields the exception's message, or fallback text when it has none, so `show`
    // always receives a string.
    val msg = runCatching { WelnonexRepository.runBillingAutomation(session) }
        .getOrElse { it.message ?: "Gagal menjalankan script" }
    busy(false)
    // Passing the text to `show` sets `message`, which opens the message dialog rather than a
    // toast. This path does not reload status.
    show(msg)
}

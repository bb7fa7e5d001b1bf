package com.welnonex.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.BackupData
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.data.StatusUpdate
import com.welnonex.mobile.data.UpdateRepository
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.KeyValue
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.MonoText
import com.welnonex.mobile.ui.common.PrimaryActionButton
import com.welnonex.mobile.ui.common.ScrollableForm
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.util.SyncCrypto
import com.welnonex.mobile.work.UpdateWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Pengaturan aplikasi: akun, router, backup/restore, sinkron, notifikasi, update. */
@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val offlineNotifyOn = remember { mutableStateOf(false) }
    val tagihanNotifyOn = remember { mutableStateOf(true) }
    val autoUpdate = remember { mutableStateOf(true) }
    val tagihanCek = remember { mutableStateOf(false) }
    val lastTagihanText = remember {
        mutableStateOf(AppState.tagihanRingkasan?.let { "${it.belumBayar} pelanggan belum bayar" } ?: "")
    }
    val syncKode = remember { mutableStateOf("") }
    val syncAutoTerima = remember { mutableStateOf(false) }
    val syncLastKirim = remember { mutableStateOf(0L) }
    val syncLastTerima = remember { mutableStateOf(0L) }
    val syncRingkas = remember { mutableStateOf("") }
    val syncBusy = remember { mutableStateOf(false) }
    val kodeInput = remember { mutableStateOf("") }
    val restoreUntuk = remember { mutableStateOf<BackupData?>(null) }
    val userBaru = remember { mutableStateOf(AppState.adminUser) }
    val passBaru = remember { mutableStateOf("") }
    val passUlang = remember { mutableStateOf("") }
    val statusUpdate by UpdateRepository.status.collectAsState()

    LaunchedEffect(Unit) {
        val p = Prefs(ctx)
        offlineNotifyOn.value = p.offlineNotify.first()
        tagihanNotifyOn.value = p.tagihanNotify.first()
        autoUpdate.value = p.autoUpdate.first()
        muatUlangSync(scope, ctx, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas)
    }
    val pilihFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { readBackupFileForRestore(ctx, uri, restoreUntuk) }
    }
    fun syncAksi(aksi: suspend () -> Unit) { syncBusy.value = true; scope.launch { aksi() } }

    ScrollableForm {
        KartuBagian("Akun", Icons.Default.Person) {
            KeyValue("Masuk sebagai", AppState.currentUser?.let { "${it.nama} (${it.role.label})" } ?: AppState.adminUser)
            FormField("Username admin", userBaru.value, { userBaru.value = it })
            PrimaryActionButton("Simpan username", {
                AppState.changeAdminUsername(userBaru.value)
                AppState.toast("Username login berhasil diubah")
            }, enabled = userBaru.value.trim().length >= 3 && userBaru.value.trim() != AppState.adminUser)
            FormField("Password admin baru", passBaru.value, { passBaru.value = it }, isPassword = true)
            FormField("Ulangi password", passUlang.value, { passUlang.value = it }, isPassword = true)
            PrimaryActionButton("Simpan password", {
                AppState.changeAdminPassword(passBaru.value)
                passBaru.value = ""; passUlang.value = ""
                AppState.toast("Password admin berhasil diubah")
            }, enabled = passBaru.value.isNotEmpty() && passBaru.value == passUlang.value)
            Tautan("Kelola Pengguna") { AppState.push(Screen.KelolaPengguna) }
            Tautan("Lisensi & Aktivasi") { AppState.push(Screen.Activation) }
            OutlinedButton(onClick = { AppState.keluar() }, Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Keluar") }
        }

        KartuBagian("Router", Icons.Default.Router) {
            AppState.selected?.let { KeyValue(it.name, "${it.effectiveHost}:${it.effectivePort}") }
            Tautan("Tools Router") { AppState.push(Screen.Tools) }
            PrimaryActionButton("Ganti router", { AppState.goToSessions() })
        }

        KartuBagian("Backup & Restore", Icons.Default.Backup) {
            Text("Backup berisi router, penjualan, beban, pembayaran PPP, peta, batch voucher dan akun admin (tanpa lisensi).",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            PrimaryActionButton("Buat backup", { scope.launch { buatBackupAction(ctx, offlineNotifyOn, tagihanNotifyOn, syncKode) } })
            PrimaryActionButton("Pulihkan dari file", { pilihFile.launch(arrayOf("application/json", "*/*")) })
        }

        KartuBagian("Sinkron HP kasir → pemilik", Icons.Default.Sync) {
            if (syncKode.value.isBlank()) {
                Text("HP pemilik: buat kode lalu berikan ke HP kasir.", style = MaterialTheme.typography.bodySmall)
                PrimaryActionButton("Buat kode pairing", {
                    syncAksi { buatKodePairingAndRefresh(ctx, scope, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas, syncBusy) }
                }, enabled = !syncBusy.value)
                Text("HP kasir: masukkan kode dari HP pemilik.", style = MaterialTheme.typography.bodySmall)
                FormField("Kode pairing", kodeInput.value, { kodeInput.value = it.uppercase(Locale.ROOT) }, placeholder = "K7QM-2P9X-4TRB-8WZD")
                PrimaryActionButton("Hubungkan", {
                    syncAksi { hubungkanAndRefresh(ctx, scope, kodeInput, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas, syncBusy) }
                }, enabled = !syncBusy.value && kodeInput.value.isNotBlank())
            } else {
                Text("Kode pairing", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                MonoText(SyncCrypto.normalize(syncKode.value).chunked(4).joinToString("-"))
                KeyValue("Terakhir kirim", waktu(syncLastKirim.value))
                KeyValue("Terakhir terima", waktu(syncLastTerima.value))
                if (syncRingkas.value.isNotBlank()) KeyValue("Data terakhir masuk", syncRingkas.value)
                Saklar("Terima otomatis (HP pemilik)", syncAutoTerima.value) { on ->
                    syncAutoTerima.value = on
                    scope.launch { setSyncAutoTerima(ctx, on) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(enabled = !syncBusy.value, onClick = {
                        syncAksi { tarikSekarangAndRefresh(ctx, scope, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas, syncBusy) }
                    }, modifier = Modifier.weight(1f)) { Text("Tarik sekarang") }
                    OutlinedButton(enabled = !syncBusy.value, onClick = {
                        syncAksi { kirimSekarangAndRefresh(ctx, scope, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas, syncBusy) }
                    }, modifier = Modifier.weight(1f)) { Text("Kirim sekarang") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = {
                        scope.launch { matikanPairingAction(ctx, scope, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas) }
                    }, modifier = Modifier.weight(1f)) { Text("Matikan pairing") }
                    TextButton(onClick = {
                        scope.launch { putuskanAndRefresh(ctx, scope, syncKode, syncAutoTerima, syncLastKirim, syncLastTerima, syncRingkas) }
                    }, modifier = Modifier.weight(1f)) { Text("Putuskan") }
                }
            }
        }

        KartuBagian("Notifikasi", Icons.Default.Notifications) {
            Saklar("Pelanggan PPP offline", offlineNotifyOn.value) { on ->
                offlineNotifyOn.value = on
                scope.launch { setOfflineNotify(ctx, on) }
            }
            Saklar("Tagihan PPP (jatuh tempo & terlambat)", tagihanNotifyOn.value) { on ->
                tagihanNotifyOn.value = on
                scope.launch { setTagihanNotifyAction(ctx, on) }
            }
            if (lastTagihanText.value.isNotBlank()) KeyValue("Ringkasan terakhir", lastTagihanText.value)
            PrimaryActionButton(if (tagihanCek.value) "Mengecek tagihan…" else "Kirim ringkasan tagihan sekarang", {
                tagihanCek.value = true
                scope.launch { cekTagihanAction(ctx, tagihanCek, lastTagihanText) }
            }, enabled = !tagihanCek.value && AppState.selected != null)
        }

        KartuBagian("Update aplikasi", Icons.Default.SystemUpdate) {
            KeyValue("Versi terpasang", UpdateRepository.versiTerpasang)
            Saklar("Cek update otomatis (Wi-Fi)", autoUpdate.value) { on ->
                autoUpdate.value = on
                scope.launch { simpanAutoUpdateAction(ctx, on) }
            }
            val s = statusUpdate
            when (s) {
                is StatusUpdate.SudahTerbaru -> Text("Sudah versi terbaru (${s.versi})", style = MaterialTheme.typography.bodySmall)
                is StatusUpdate.Mengunduh -> Text("Mengunduh pembaruan… ${s.persen}%", style = MaterialTheme.typography.bodySmall)
                is StatusUpdate.SiapPasang -> Text("Versi ${s.versi} siap dipasang", style = MaterialTheme.typography.bodySmall)
                is StatusUpdate.Gagal -> Text(s.pesan, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                else -> {}
            }
            if (s is StatusUpdate.SiapPasang) {
                PrimaryActionButton("Pasang update", {
                    val apk = UpdateRepository.apkTersedia(ctx)
                    if (apk == null || !UpdateRepository.pasangApk(ctx, apk)) AppState.toast("Izinkan pemasangan dari aplikasi ini, lalu tekan lagi")
                })
            } else {
                PrimaryActionButton("Cek update", { UpdateWorker.cekSekarang(ctx) }, enabled = s !is StatusUpdate.Mengunduh)
            }
        }
    }

    restoreUntuk.value?.let { d ->
        ConfirmDialog("Pulihkan backup?", "${d.summary}\n\nSemua data di HP ini diganti isi backup.", confirmText = "Pulihkan",
            onConfirm = {
                restoreUntuk.value = null
                AppState.mintaPinAdmin("Pulihkan backup? Data di HP ini akan diganti.") {
                    scope.launch { settingsRestoreBackup(d, offlineNotifyOn, tagihanNotifyOn) }
                }
            },
            onDismiss = { restoreUntuk.value = null })
    }
}

@Composable
private fun KartuBagian(judul: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    ModernCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader(judul, icon)
            content()
        }
    }
}

@Composable
private fun Saklar(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = on, onCheckedChange = null)
    }
}

@Composable
private fun Tautan(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, Modifier.fillMaxWidth()) { Text(label, Modifier.fillMaxWidth()) }
}

private fun waktu(ms: Long): String =
    if (ms <= 0L) "-" else SimpleDateFormat("dd MMM yyyy HH:mm", Locale("id")).format(Date(ms))

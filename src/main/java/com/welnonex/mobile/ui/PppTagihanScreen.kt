/*
 * Builds and shows the current month's PPP billing for the selected router. muatTagihan fetches
 * one snapshot, turns each enabled secret into a TagihanPelanggan row via Tagihan, sorts the rows,
 * and stores the summary in the screen, AppState and Prefs. The screen filters rows by
 * FilterTagihan and a name query. Each row's buttons only set one of five ...For states, and the
 * matching dialog then runs its action. Most actions go through pppTagihanJalankan, which marks
 * the row busy, toasts the result and reloads on success.
 */
package com.welnonex.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.KeyValue
import com.welnonex.mobile.ui.common.LoadingErrorEmpty
import com.welnonex.mobile.ui.common.MessageDialog
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.SearchField
import com.welnonex.mobile.ui.common.StatusBadge
import com.welnonex.mobile.ui.theme.DangerRed
import com.welnonex.mobile.ui.theme.SuccessGreen
import com.welnonex.mobile.ui.theme.WarningAmber
import com.welnonex.mobile.util.StatusTagihan
import com.welnonex.mobile.util.TagSecret
import com.welnonex.mobile.util.Tagihan
import com.welnonex.mobile.util.TagihanPelanggan
import com.welnonex.mobile.util.TagihanRingkasan
import com.welnonex.mobile.util.WaNumber

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tagihan PPP bulan berjalan: ringkasan, filter, dan aksi per pelanggan. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PppTagihanScreen() {
    val session = AppState.selected ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True until the first load ends, while menyegarkan marks any load in progress, including
    // pull-to-refresh.
    val loading = remember { mutableStateOf(true) }
    val menyegarkan = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val items = remember { mutableStateOf<List<TagihanPelanggan>>(emptyList()) }
    // Starts from a TagihanRingkasan built with only the current month, so the card can render
    // before the first load finishes.
    val ringkasan = remember { mutableStateOf(TagihanRingkasan(Tagihan.bulanIni())) }
    // Id secret yang aksinya sedang berjalan; null = tidak ada.
    val busyId = remember { mutableStateOf<String?>(null) }
    // Each of these five holds the row whose dialog is open; null means that dialog is closed.
    val bayarFor = remember { mutableStateOf<TagihanPelanggan?>(null) }
    val bukaFor = remember { mutableStateOf<TagihanPelanggan?>(null) }
    val detailFor = remember { mutableStateOf<TagihanPelanggan?>(null) }
    val hargaFor = remember { mutableStateOf<TagihanPelanggan?>(null) }
    val isolirFor = remember { mutableStateOf<TagihanPelanggan?>(null) }
    var filter by remember { mutableStateOf(FilterTagihan.SEMUA) }
    var query by remember { mutableStateOf("") }
    // Shared by the first load, pull-to-refresh and the retry action.
    val muat = { muatTagihan(scope, context, menyegarkan, loading, items, ringkasan, error) }
    // Jalankan aksi baris lewat pppTagihanJalankan dengan state layar ini.
    val jalankan = { id: String, aksi: suspend () -> Pair<Boolean, String> ->
        pppTagihanJalankan(scope, busyId, context, menyegarkan, loading, items, ringkasan, error, id, aksi)
    }
    // Loads on entry and again when the selected router's id changes.
    LaunchedEffect(session.id) { muat() }

    // Rows must pass both the chip filter and the query. A blank query applies only the filter; a
    // non-blank one is trimmed and matched case-insensitively, e.g. " blok " matches "Blok C-2".
    val rows = items.value.filter { filter.cocok(it) && (query.isBlank() || it.nama.contains(query.trim(), true)) }
    // The pull indicator shows only for refreshes after the first load, because it stays hidden
    // while loading is still true.
    PullToRefreshBox(menyegarkan.value && !loading.value, muat, Modifier.fillMaxSize()) {
        // empty is fixed to false so the summary, search and chips stay visible even with no rows.
        // The empty case is handled inside the list instead.
        LoadingErrorEmpty(loading.value, error.value, empty = false, onRetry = muat) {
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { RingkasanTagihanCard(ringkasan.value, session.currency) }
                item { SearchField(query, { query = it }, hint = "Cari pelanggan...") }
                item {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterTagihan.entries.forEach { f -> FilterChipPill(f.label, f == filter) { filter = f } }
                    }
                }
                item { PppRowCount(rows, items.value, filter) }
                // PppEmptyState is added only when filtering leaves no rows, and the summary and
                // controls above it remain.
                if (rows.isEmpty()) item { PppEmptyState(items.value, query, filter) }
                // Rows are keyed by secret id, so each row keeps its identity across reloads that
                // reorder the list.
                items(rows, key = { it.secret.id }) { row ->
                    BarisTagihan(row, session, context, busyId.value == row.secret.id, bayarFor, bukaFor, detailFor, hargaFor, isolirFor)
                }
            }
        }
    }

    bayarFor.value?.let { row ->
        AlertDialog(
            onDismissRequest = { bayarFor.value = null },
            title = { Text("Bayar · ${row.nama}") },
            text = { Text("Tagihan ${Tagihan.bulanIni()}: ${money(session.currency, row.harga)}. Lunas dicatat di router dan di Laporan Keuangan; isolir dibuka bila ada.") },
            confirmButton = { TandaiLunasButton(scope, context, row, bayarFor, busyId, menyegarkan, loading, items, ringkasan, error) },
            dismissButton = { TextButton(onClick = { bayarFor.value = null }) { Text("Batal") } },
        )
    }
    bukaFor.value?.let { row ->
        AlertDialog(
            onDismissRequest = { bukaFor.value = null },
            title = { Text("Buka isolir · ${row.nama}") },
            text = { Text("Profile dan alamat IP lama dipulihkan, lalu sesi diputus supaya pelanggan login ulang.") },
            confirmButton = { RestoreIsolirButton(scope, context, row, session, bukaFor, busyId, menyegarkan, loading, items, ringkasan, error) },
            dismissButton = { TextButton(onClick = { bukaFor.value = null }) { Text("Batal") } },
        )
    }
    // The dialog closes before the move starts, and the row shows progress through busyId while
    // MoveToIsolirAction runs.
    isolirFor.value?.let { row ->
        ConfirmDialog(
            title = "Isolir ${row.nama}?",
            message = "Pelanggan dipindah ke profile isolir, alamat IP-nya dikosongkan dan sesi aktifnya diputus.",
            confirmText = "Isolir",
            onConfirm = {
                isolirFor.value = null
                jalankan(row.secret.id) { MoveToIsolirAction(session, row)() }
            },
            onDismiss = { isolirFor.value = null },
        )
    }
    // Both fields are remembered per row, so opening the dialog for another customer starts from
    // that customer's values.
    hargaFor.value?.let { row ->
        val harga = remember(row) { mutableStateOf(if (row.harga > 0) row.harga.toString() else "") }
        val due = remember(row) { mutableStateOf(row.dueDay?.toString().orEmpty()) }
        // On save, an empty or non-numeric price becomes 0, meaning the profile price. The day is
        // clamped, so "31" saves 28 and "0" saves 1. An empty day passes null, so only the price
        // is written.
        AlertDialog(
            onDismissRequest = { hargaFor.value = null },
            title = { Text("Harga · ${row.nama}") },
            text = {
                Column {
                    // Non-digits are dropped as typed, so pasting "150.000" leaves "150000".
                    OutlinedTextField(harga.value, { harga.value = it.filter(Char::isDigit) }, label = { Text("Harga bulanan (kosong = harga profile)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    // At most two digits are kept; the 1–28 range is applied only on save.
                    OutlinedTextField(due.value, { due.value = it.filter(Char::isDigit).take(2) }, label = { Text("Tanggal jatuh tempo (1-28)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    hargaFor.value = null
                    val aksi = SimpanHargaDanTanggalAction(session, row, harga.value.toIntOrNull() ?: 0, due.value.toIntOrNull()?.coerceIn(1, 28))
                    jalankan(row.secret.id) { aksi() }
                }) { Text("Simpan") }
            },
            dismissButton = { TextButton(onClick = { hargaFor.value = null }) { Text("Batal") } },
        )
    }
    // Shows the row's fields as one text block, one per line, with "-" for a missing due day,
    // payment month, address or comment.
    detailFor.value?.let { row ->
        MessageDialog(
            listOf(
                row.nama, "Profile: ${row.secret.profile}", "Harga: ${money(session.currency, row.harga)}",
                "Jatuh tempo: ${row.dueDay?.let { "tanggal $it" } ?: "-"}", "Terakhir bayar: ${row.paidPeriod ?: "-"}",
                "Status: ${row.status.label}", "Online: ${if (row.online) "ya" else "tidak"}",
                "Remote address: ${row.secret.remoteAddress.ifBlank { "-" }}", "Komentar: ${row.secret.comment.ifBlank { "-" }}",
            ).joinToString("\n"),
        ) { detailFor.value = null }
    }
}

/**
 * Money values are formatted by money() in the router's currency.
 */
@Composable
private fun RingkasanTagihanCard(r: TagihanRingkasan, currency: String) {
    ModernCard {
        Column(Modifier.padding(12.dp)) {
            Text("Tagihan ${r.bulan}", fontWeight = FontWeight.Bold)
            KeyValue("Pelanggan", "${r.totalPelanggan} · lunas ${r.lunas} · belum ${r.belumBayar}")
            KeyValue("Terlambat", r.terlambat.toString(), DangerRed)
            // Names due today are joined with commas, and an empty list shows "-".
            KeyValue("Jatuh tempo hari ini", r.jatuhTempoHariIni.joinToString().ifBlank { "-" })
            KeyValue("Sudah masuk", money(currency, r.sudahMasuk), SuccessGreen)
            KeyValue("Kurang", money(currency, r.kurang))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BarisTagihan(
    row: TagihanPelanggan,
    session: RouterSession,
    context: Context,
    busy: Boolean,
    bayarFor: MutableState<TagihanPelanggan?>,
    bukaFor: MutableState<TagihanPelanggan?>,
    detailFor: MutableState<TagihanPelanggan?>,
    hargaFor: MutableState<TagihanPelanggan?>,
    isolirFor: MutableState<TagihanPelanggan?>,
) {
    // Status colours are green for paid, red for late and amber for grace; any other status uses
    // the theme's primary colour.
    val warna = when (row.status) {
        StatusTagihan.LUNAS -> SuccessGreen
        StatusTagihan.TERLAMBAT -> DangerRed
        StatusTagihan.TENGGANG -> WarningAmber
        else -> MaterialTheme.colorScheme.primary
    }
    // The phone number comes from the secret's comment, and a blank result hides Kirim pesan.
    val hp = TagSecret.phone(row.secret.comment)
    ModernCard {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(row.nama, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (row.terisolir) StatusBadge("ISOLIR", DangerRed, compact = true)
                StatusBadge(row.status.label, warna, compact = true)
            }
            // A price that has not been set shows a note instead of an amount, e.g. "Harga belum
            // diisi · tempo tgl 10 · online".
            Text(
                (if (row.hargaSudahDiisi) money(session.currency, row.harga) else "Harga belum diisi") +
                    " · " + (row.dueDay?.let { "tempo tgl $it" } ?: "tanpa tanggal") + " · " + (if (row.online) "online" else "offline"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
            // busy is true only for the row whose id is in busyId.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            FlowRow {
                // Bayar is hidden once the status is paid. Buka and Isolir are exclusive, chosen
                // by whether the row is isolated.
                if (row.status != StatusTagihan.LUNAS) TextButton(onClick = BayarAction(row, bayarFor)) { Text("Bayar") }
                if (row.terisolir) TextButton(onClick = BukaAction(row, bukaFor)) { Text("Buka") }
                else TextButton(onClick = IsolirAction(row, isolirFor)) { Text("Isolir") }
                TextButton(onClick = HargaAction(row, hargaFor)) { Text("Harga") }
                if (hp.isNotBlank()) TextButton(onClick = KirimPesanAction(context, session, row, hp)) { Text("Kirim pesan") }
                TextButton(onClick = DetailAction(row, detailFor)) { Text("Detail") }
            }
        }
    }
}

/** Muat tagihan router terpilih dari satu snapshot, lalu simpan ringkasannya untuk menu dan notifikasi. */
private fun muatTagihan(
    scope: CoroutineScope,
    context: Context,
    menyegarkan: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    items: MutableState<List<TagihanPelanggan>>,
    ringkasan: MutableState<TagihanRingkasan>,
    error: MutableState<String?>,
) {
    // With no router selected the call returns before menyegarkan is set, so no loading state
    // changes.
    val session = AppState.selected ?: return
    menyegarkan.value = true
    scope.launch {
        try {
            // One snapshot supplies the secrets, profile prices, online names and grace period, so
            // every row is computed from the same moment.
            val snap = WelnonexRepository.tagihanSnapshot(session)
            // today is read once and reused for the rows, the month and the summary, so a load
            // running past midnight stays consistent.
            val today = LocalDate.now()
            // Secret nonaktif tidak ditagih, tapi jumlahnya masuk ringkasan.
            val aktif = snap.secrets.filter { !it.disabled }
            val rows = aktif.map {
                // A profile without a price gives 0. The grace period is clamped to 0–30 days, so
                // 45 becomes 30 and -3 becomes 0.
                Tagihan.baris(it, snap.hargaProfile[it.profile] ?: 0, snap.onlineNames, today, snap.gracePeriod.coerceIn(0, 30))
            }
            // The disabled count is the total minus the active secrets; 12 secrets with 2 disabled
            // give 10 rows and a count of 2.
            val rekap = Tagihan.ringkasan(rows, snap.secrets.size - aktif.size, Tagihan.bulanIni(today), today)
            // Rows are stored in the order Tagihan.urutkanPrioritas returns, and the screen only
            // filters them, never re-sorts.
            items.value = Tagihan.urutkanPrioritas(rows)
            ringkasan.value = rekap
            error.value = null
            // The summary is shared through AppState and saved as JSON in Prefs via the
            // application context, so it outlives this screen.
            AppState.tagihanRingkasan = rekap
            Prefs(context.applicationContext).saveTagihanRingkas(rekap.toJson().toString())
        } catch (e: Exception) {
            error.value = e.message ?: "Gagal memuat tagihan"
        } finally {
            // Both flags are cleared whatever the outcome, ending the first-load state and any
            // pull-to-refresh.
            loading.value = false
            menyegarkan.value = false
        }
    }
}

/**
 * Jalankan satu aksi baris [id]: tandai sibuk, tampilkan pesannya, lalu muat ulang daftar bila
 * berhasil.
 */
internal fun pppTagihanJalankan(
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    context: Context,
    menyegarkan: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    items: MutableState<List<TagihanPelanggan>>,
    ringkasan: MutableState<TagihanRingkasan>,
    error: MutableState<String?>,
    id: String,
    aksi: suspend () -> Pair<Boolean, String>,
) {
    // busyId is set before the coroutine starts, so the row's progress bar does not wait for it.
    // It holds one id, so a second action replaces the first one's mark.
    busyId.value = id
    scope.launch {
        // An exception from aksi becomes a failure carrying its message, or "Aksi gagal" when it
        // has none.
        val (ok, msg) = runCatching { aksi() }.getOrElse { false to (it.message ?: "Aksi gagal") }
        // Cleared before the reload, so the progress bar is gone even while the list refreshes.
        busyId.value = null
        AppState.toast(msg)
        // Only success reloads. On failure the current rows stay and the message is still toasted.
        if (ok) muatTagihan(scope, context, menyegarkan, loading, items, ringkasan, error)
    }
}

/** Simpan harga bulanan ([harga] 0 = pakai harga profile) lalu, bila [due] diisi, tanggal jatuh tempo. */
internal suspend fun simpanHargaDanTanggal(
    session: RouterSession,
    row: TagihanPelanggan,
    harga: Int,
    due: Int?,
): Pair<Boolean, String> {
    // The price is written first. If that fails, or no due day was given, its result is returned
    // as is.
    val (ok, msg) = WelnonexRepository.setSecretPrice(session, row.secret.id, row.secret.comment, harga)
    if (!ok || due == null) return ok to msg
    // The price write changed the comment, so the due tag goes onto the comment as it is now.
    val komentar = WelnonexRepository.pppSecrets(session).firstOrNull { it.id == row.secret.id }?.comment
        ?: return false to "Secret tidak ditemukan"
    // The due day is written onto the refreshed comment, and both messages are joined on two
    // lines. The returned flag reflects only this second write.
    val (ok2, msg2) = WelnonexRepository.setSecretBillingDay(session, row.secret.id, komentar, due)
    return ok2 to "$msg\n$msg2"
}

/** Buka chat WhatsApp ke [hp] berisi pesan tagihan bulan ini untuk [row]. */
internal fun kirimPesanTagihan(context: Context, hotspotName: String, row: TagihanPelanggan, hp: String) {
    val nomor = WaNumber.normalize(hp)
    // A number that normalizes to blank gets a toast, and no chat is opened.
    if (nomor.isBlank()) {
        AppState.toast("Nomor HP pelanggan belum diisi"); return
    }
    // A blank hotspot name becomes "hotspot", and money falls back to "Rp" when no router is
    // selected. The due-day clause is added only when the row has one.
    val message = "Halo ${row.nama}, ini admin ${hotspotName.ifBlank { "hotspot" }}. " +
        "Tagihan internet bulan ${Tagihan.bulanIni()} sebesar ${money(AppState.selected?.currency ?: "Rp", row.harga)}" +
        (row.dueDay?.let { ", jatuh tempo tanggal $it" } ?: "") + ". Terima kasih."
    try {
        // The message is URL-encoded into the wa.me text parameter. Any failure to start the view
        // intent, such as no app to handle it, gives a toast instead.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$nomor?text=${Uri.encode(message)}")))
    } catch (_: Exception) { AppState.toast("WhatsApp tidak terpasang di HP ini") }
}

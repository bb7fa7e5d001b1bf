/*
 * Shows the voucher batch most recently generated, held in AppState. From here the user can print
 * all of it or a single voucher to a paired Bluetooth printer, save A4 or single-voucher PDFs, and
 * switch between or delete saved batches. Print buttons call ensureBluetoothAndPick, which stores
 * the target in pendingPrint and either asks for BLUETOOTH_CONNECT through the launcher or fills
 * the printer list. Tapping a printer in the picker calls doPrint, which prints off the main
 * thread while the printing flag keeps a blocking dialog up. voucherData builds the print record
 * used by printing, PDFs and the on-screen preview, and every print or export with a positive
 * count is logged through catatPenjualan.
 */
package com.welnonex.mobile.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welnonex.mobile.data.GeneratedVoucher
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.util.BluetoothPrinter
import com.welnonex.mobile.util.Formatters
import com.welnonex.mobile.util.RosDate
import com.welnonex.mobile.util.VoucherA4Layout
import com.welnonex.mobile.util.VoucherPdf
import com.welnonex.mobile.util.VoucherPrintData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hasil generate batch voucher + cetak + Simpan PDF.
 */
@Composable
fun VoucherScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vouchers = AppState.lastGenerated
    val profileInfo = AppState.lastGenerateProfile
    val price = AppState.lastGeneratePrice
    val session = AppState.selected
    // Falls back to "Rp" when no router session is selected; VoucherActions repeats the same
    // fallback on its own.
    val currency = session?.currency ?: "Rp"

    // These holders are created once per screen and handed to ensureBluetoothAndPick and doPrint,
    // which share them. They hold the paired printer list, whether the picker is open, the single
    // voucher to print (null means the whole batch), and a busy flag.
    val printers = remember { mutableStateOf<List<BluetoothPrinter.PrinterDevice>>(emptyList()) }
    val showPrinterPicker = remember { mutableStateOf(false) }
    val pendingPrint = remember { mutableStateOf<GeneratedVoucher?>(null) }
    val printing = remember { mutableStateOf(false) }

    // Riwayat batch (Quick Print) dan batch yang sedang dipilih.
    val savedBatches = AppState.voucherBatches
    // Keyed on the batch count only, so labels are rebuilt when a batch is added or removed.
    val batchLabels = remember(savedBatches.size) { savedBatches.map { it.label() } }
    val activeBatch = AppState.selectedVoucherBatch
    val confirmDeleteBatch = remember { mutableStateOf(false) }

    // Belum ada batch terpilih → pilih batch pertama.
    LaunchedEffect(savedBatches.size, activeBatch?.id) {
        // Runs again when the count or the selected id changes. It selects the first saved batch
        // only while nothing is selected, so a choice the user already made is kept.
        if (AppState.selectedBatchId == null && AppState.voucherBatches.isNotEmpty()) {
            AppState.selectVoucherBatch(AppState.voucherBatches.first().id)
        }
    }

    // Receives the answer to the BLUETOOTH_CONNECT request made by ensureBluetoothAndPick. On
    // grant it repeats the paired-printer lookup that the permission-free path does directly, and
    // opens the picker only if at least one printer is found.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            printers.value = BluetoothPrinter.pairedPrinters()
            showPrinterPicker.value = printers.value.isNotEmpty()
            if (printers.value.isEmpty()) AppState.toast("Tidak ada printer Bluetooth yang sudah pairing")
        } else {
            AppState.toast("Izin Bluetooth ditolak — aktifkan di Pengaturan HP")
        }
    }

    // The launcher and state are registered above this early return, so they exist even while the
    // placeholder is shown. With an empty list, no dialogs or list are drawn.
    if (vouchers.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Belum ada voucher di-generate")
        }
        return
    }

    if (showPrinterPicker.value) {
        AlertDialog(
            onDismissRequest = { showPrinterPicker.value = false },
            confirmButton = { TextButton(onClick = { showPrinterPicker.value = false }) { Text("Batal") } },
            title = { Text("Pilih printer") },
            text = {
                Column {
                    // Each row prints to that printer's address. Whether one voucher or the whole
                    // batch goes out is decided by pendingPrint, which was set when the print
                    // button was tapped.
                    for (printer in printers.value) {
                        Surface(
                            onClick = {
                                doPrint(vouchers, scope, pendingPrint, showPrinterPicker, printing, session, profileInfo, price, currency, printer.address)
                            },
                            shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                        ) { PrinterName(printer) }
                    }
                }
            },
            shape = MaterialTheme.shapes.large, containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    // The dismiss handler and buttons are empty, so this dialog stays until doPrint clears
    // printing after the last voucher.
    if (printing.value) {
        AlertDialog(
            onDismissRequest = {}, confirmButton = {}, title = {},
            text = { Text("Mencetak voucher…") }, shape = MaterialTheme.shapes.large, containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    if (confirmDeleteBatch.value) {
        // Only the batch selected at confirm time is removed, and only from the local history. If
        // none remain, the last-generated fields are cleared, so the next composition shows the
        // empty placeholder. Otherwise the first remaining batch becomes selected.
        val activeName = AppState.selectedVoucherBatch?.label().orEmpty()
        ConfirmDialog(
            title = "Hapus batch dari riwayat?",
            body = "\"$activeName\" akan dihapus dari riwayat Quick Print. Voucher yang sudah dibuat di router TIDAK dihapus — " +
                "hanya tidak lagi muncul di sini.",
            onConfirm = {
                AppState.selectedBatchId?.let { AppState.removeVoucherBatch(it) }
                confirmDeleteBatch.value = false
                val remaining = AppState.voucherBatches
                if (remaining.isEmpty()) {
                    AppState.lastGenerated = emptyList()
                    AppState.lastGenerateProfile = null
                    AppState.lastGeneratePrice = 0
                    AppState.lastGenerateBatch = ""
                } else {
                    AppState.selectVoucherBatch(remaining.first().id)
                }
            },
            onDismiss = { confirmDeleteBatch.value = false },
        )
    }

    // Item order: summary card, batch picker, print-all button, A4 PDF button, total, then one
    // preview per voucher.
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { with(VoucherCardItem(session, vouchers, profileInfo, price, currency)) { invoke() } }
        // The picker appears only when there are at least two saved batches to switch between.
        if (savedBatches.size >= 2) {
            item { BatchVoucherPicker(batchLabels, activeBatch, savedBatches, confirmDeleteBatch)() }
        }
        item { PrinterButton(context, launcher, vouchers, session, profileInfo, price, currency, pendingPrint, printers, showPrinterPicker) }
        item { VoucherActions(vouchers) }
        item { VoucherSummary(vouchers, profileInfo, price, currency) }
        item { Spacer(Modifier.height(4.dp)) }
        // The index is passed so each preview numbers its voucher by position, starting at 1.
        itemsIndexed(vouchers) { i, _ ->
            VoucherListItem(i, vouchers, session, profileInfo, price, currency, context, launcher, pendingPrint, printers, showPrinterPicker)
        }
        item { Spacer(Modifier.height(4.dp)) }
    }
}

/**
 * Prints either the single pending voucher or the whole list to the given address in a coroutine
 * from the screen's scope. It then records a sale for the successful count and shows a summary
 * toast.
 */
private fun doPrint(
    vouchers: List<GeneratedVoucher>, scope: CoroutineScope,
    pendingPrint: MutableState<GeneratedVoucher?>, showPrinterPicker: MutableState<Boolean>,
    printing: MutableState<Boolean>, session: RouterSession?, profileInfo: Pair<String, String>?,
    price: Int, currency: String, address: String
) {
    // pendingPrint is read here but not cleared, so it keeps its value until the next print tap
    // overwrites it.
    val target = pendingPrint.value
    val list = if (target != null) listOf(target) else vouchers
    showPrinterPicker.value = false; printing.value = true
    scope.launch {
        var ok = 0
        var last = ""
        for (v in list) {
            // Numbering comes from the voucher's position in the full batch, so reprinting only
            // the third voucher still prints number 3.
            val data = voucherData(vouchers, session, profileInfo, price, currency, v, vouchers.indexOf(v) + 1)
            // Each voucher gets its own print call on the IO dispatcher. runCatching turns a
            // failure into a result, so one failing voucher does not stop the rest.
            val r = withContext(Dispatchers.IO) { runCatching { BluetoothPrinter.printVoucher(address, data) } }
            // last keeps only the most recent failure message, or "gagal" when the exception
            // carries none.
            if (r.isSuccess) ok += 1 else last = r.exceptionOrNull()?.message ?: "gagal"
        }
        printing.value = false
        // Only successful prints count as sold. For example, 10 tried with 2 failures records qty
        // 8 and toasts "Ter cetak 8/10 — " followed by the last error.
        catatPenjualan(ok, profileInfo, price)
        AppState.toast(if (ok == list.size) "$ok voucher tercetak" else "Ter cetak $ok/${list.size} — $last")
    }
}

/**
 * Entry point for both print buttons; v is null for print-all. Checks run in order: Bluetooth
 * supported, Bluetooth switched on, then the runtime permission. Each failure toasts and returns.
 */
fun ensureBluetoothAndPick(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPrint: MutableState<GeneratedVoucher?>,
    printers: MutableState<List<BluetoothPrinter.PrinterDevice>>,
    showPrinterPicker: MutableState<Boolean>,
    v: GeneratedVoucher?
) {
    // null = cetak semua voucher
    pendingPrint.value = v
    // pendingPrint has already been set at this point, so it changes even when a check fails and
    // nothing is printed.
    if (!BluetoothPrinter.isBluetoothSupported()) {
        AppState.toast("Perangkat tidak mendukung Bluetooth"); return
    }
    if (!BluetoothPrinter.isBluetoothOn()) {
        AppState.toast("Nyalakan Bluetooth HP terlebih dahulu"); return
    }
    // BLUETOOTH_CONNECT is a runtime permission only on Android 12 (S) and newer, so older
    // versions go straight to the paired-device lookup.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // The flow continues asynchronously in the launcher callback in VoucherScreen, not here.
        launcher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        printers.value = BluetoothPrinter.pairedPrinters()
        if (printers.value.isEmpty()) AppState.toast("Tidak ada printer Bluetooth yang sudah pairing — pair dulu di Pengaturan HP")
        else showPrinterPicker.value = true
    }
}

/**
 * Maps one voucher to the record used by printing, PDFs and the preview. The default sequence is
 * its 1-based position found with indexOf, which gives 0 if v is not in the list.
 */
fun voucherData(
    vouchers: List<GeneratedVoucher>, session: RouterSession?, profileInfo: Pair<String, String>?,
    price: Int, currency: String, v: GeneratedVoucher, sequence: Int = vouchers.indexOf(v) + 1
): VoucherPrintData {
    // A missing session or profile gives empty strings rather than null. The comment field always
    // comes from AppState.lastGenerateBatch, whatever list is passed in. profileInfo.first becomes
    // the profile name and second the validity.
    return VoucherPrintData(
        username = v.username,
        password = v.password,
        hotspotName = session?.hotspotName ?: "",
        dnsName = session?.dnsName ?: "",
        validity = profileInfo?.second ?: "",
        price = price.toString(),
        currency = currency,
        profile = profileInfo?.first ?: "",
        comment = AppState.lastGenerateBatch,
        number = sequence
    )
}

/**
 * Builds a one-voucher PDF, opens the share chooser, and records a sale of one. The sale is logged
 * when the chooser is launched, whether or not the user then saves the file.
 */
fun pdfSingle(
    context: Context, vouchers: List<GeneratedVoucher>, session: RouterSession?,
    profileInfo: Pair<String, String>?, price: Int, currency: String, v: GeneratedVoucher
) {
    val data = voucherData(vouchers, session, profileInfo, price, currency, v)
    val file = VoucherPdf.createSingle(context, data)
    context.startActivity(Intent.createChooser(VoucherPdf.shareIntent(context, file), "Simpan / Bagikan PDF voucher"))
    catatPenjualan(1, profileInfo, price)
}

/**
 * Builds a multi-page A4 PDF of the whole list, reports how many sheets it used, opens the share
 * chooser, and records the full count as sold.
 */
fun pdfBatch(
    vouchers: List<GeneratedVoucher>, context: Context, session: RouterSession?, profileInfo: Pair<String, String>?,
    price: Int, currency: String
) {
    // An empty list returns before any file is created or any sale is recorded.
    if (vouchers.isEmpty()) return
    // Sequence numbers come from idx + 1, so a list of 25 yields numbers 1 to 25 without indexOf
    // lookups.
    val items = vouchers.mapIndexed { idx, v ->
        voucherData(vouchers, session, profileInfo, price, currency, v, idx + 1)
    }
    val file = VoucherPdf.createBatch(context, items)
    AppState.toast("${vouchers.size} voucher → ${VoucherA4Layout.sheetCount(vouchers.size)} lembar A4")
    context.startActivity(Intent.createChooser(VoucherPdf.shareIntent(context, file), "Simpan / Bagikan PDF voucher A4"))
    catatPenjualan(vouchers.size, profileInfo, price)
}

/**
 * Catat satu penjualan untuk [qty] voucher batch ini yang tercetak atau disimpan PDF:
 * profile dan harga batch, komentar batch sebagai catatan. Tidak ada yang tercetak = tidak dicatat.
 */
private fun catatPenjualan(qty: Int, profileInfo: Pair<String, String>?, price: Int) {
    // Zero or negative counts are dropped, so a print run with no successes leaves no record.
    if (qty <= 0) return
    val now = Date()
    // amount is qty × price in Int arithmetic, for example 5 × 2000 = 10000. The batch comment is
    // stored as the note so a sale can be traced back to its batch.
    AppState.addSale(SaleRecord(
        date = RosDate.todayIso(now),
        time = SimpleDateFormat("HH:mm:ss", Locale.US).format(now),
        qty = qty, profile = profileInfo?.first.orEmpty(), priceEach = price, amount = qty * price,
        note = AppState.lastGenerateBatch,
    ))
}

@Composable
private fun PrinterName(printer: BluetoothPrinter.PrinterDevice) {
    // Shows the device name, with the address beneath it so printers with the same name can be
    // told apart.
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(printer.name, fontWeight = FontWeight.SemiBold)
        Text(printer.address, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Ringkasan batch: nama hotspot, jumlah voucher, profile dan masa aktif. */
@Composable
internal fun VoucherCardContent(
    session: RouterSession?, vouchers: List<GeneratedVoucher>, profileInfo: Pair<String, String>?, price: Int, currency: String
) {
    Column(Modifier.padding(vertical = 8.dp)) {
        // Uses the hotspot name, falls back to the session name when that is blank, and shows an
        // empty string with no session.
        Text(session?.hotspotName?.ifBlank { null } ?: session?.name.orEmpty(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // A missing or blank validity is shown as "-" so the dot-separated line keeps its shape.
        Text(
            "${vouchers.size} voucher · ${profileInfo?.first.orEmpty()} · ${profileInfo?.second?.ifBlank { null } ?: "-"} · " +
                Formatters.formatMoney(price.toString(), currency),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun PrinterButton(
    context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, vouchers: List<GeneratedVoucher>,
    session: RouterSession?, profileInfo: Pair<String, String>?, price: Int, currency: String,
    pendingPrint: MutableState<GeneratedVoucher?>, printers: MutableState<List<BluetoothPrinter.PrinterDevice>>,
    showPrinterPicker: MutableState<Boolean>
) {
    // Passes null as the voucher, which makes doPrint send the whole batch.
    Button(
        onClick = { ensureBluetoothAndPick(context, launcher, pendingPrint, printers, showPrinterPicker, null) },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Cetak semua (${vouchers.size}) ke printer Bluetooth") }
}

@Composable
private fun VoucherActions(vouchers: List<GeneratedVoucher>) {
    val context = LocalContext.current
    val session = AppState.selected
    // Profile and price are read from AppState at click time, not taken as parameters; these are
    // the same fields VoucherScreen reads.
    OutlinedButton(
        onClick = { pdfBatch(vouchers, context, session, AppState.lastGenerateProfile, AppState.lastGeneratePrice, session?.currency ?: "Rp") },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Simpan PDF A4") }
}

@Composable
private fun VoucherSummary(vouchers: List<GeneratedVoucher>, profileInfo: Pair<String, String>?, price: Int, currency: String) {
    // The total is multiplied as Long, so a large batch such as 1000 × 5000 = 5000000 cannot
    // overflow Int.
    Text(
        "Total ${vouchers.size} × ${Formatters.formatMoney(price.toString(), currency)} = " +
            Formatters.formatMoney((price.toLong() * vouchers.size).toString(), currency),
        style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold
    )
}

/** Pratinjau satu voucher seperti tercetak, dengan tombol cetak ulang dan PDF. */
@Composable
private fun VoucherListItem(
    i: Int, vouchers: List<GeneratedVoucher>, session: RouterSession?, profileInfo: Pair<String, String>?,
    price: Int, currency: String, context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPrint: MutableState<GeneratedVoucher?>, printers: MutableState<List<BluetoothPrinter.PrinterDevice>>,
    showPrinterPicker: MutableState<Boolean>
) {
    // i + 1 matches the number doPrint and pdfBatch give this voucher, so preview, printout and
    // PDF agree.
    val v = vouchers[i]
    val data = voucherData(vouchers, session, profileInfo, price, currency, v, i + 1)
    Surface(color = Color.White, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
        Column {
            // The layout helper decides from the data whether to show a single code or separate
            // username and password, and builds the meta line shown under it.
            VoucherContent(VoucherA4Layout.isSingleCode(data), data, VoucherA4Layout.metaLine(data))
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                // Passing this voucher sets pendingPrint to it, so only this one is printed once a
                // printer is chosen.
                TextButton(onClick = { ensureBluetoothAndPick(context, launcher, pendingPrint, printers, showPrinterPicker, v) }) { Text("Cetak") }
                TextButton(onClick = { pdfSingle(context, vouchers, session, profileInfo, price, currency, v) }) { Text("PDF") }
            }
        }
    }
}

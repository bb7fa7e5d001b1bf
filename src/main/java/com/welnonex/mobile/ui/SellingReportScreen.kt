/*
 * Shows this device's voucher sales report: quantity and money totals for today and the current
 * month, a CSV export, a clear-all action behind a confirmation, and the sale history list. All
 * figures are derived on each recomposition from AppState.sales, which is loaded once when the
 * screen appears. The totals card, the action row and the list rows are small private composables
 * fed the values computed in SellingReportScreen.
 */
package com.welnonex.mobile.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.ui.common.EmptyView
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.util.Accounting
import com.welnonex.mobile.util.Formatters
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.ui.common.ConfirmDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SellingReportScreen() {
    val context = LocalContext.current
    val router = AppState.selected
    // Falls back to "Rp" when no router is selected or the router has no currency.
    val cur = router?.currency ?: "Rp"
    val sales = AppState.sales
    // Kept by remember, so both keys stay fixed while the screen stays in composition. The US
    // locale keeps the digits in the yyyy-MM-dd and yyyy-MM patterns that record.date and
    // record.month are compared against by exact string equality.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    val thisMonth = remember { SimpleDateFormat("yyyy-MM", Locale.US).format(Date()) }
    val todayRecords = sales.filter { it.date == today }
    val monthRecords = sales.filter { it.month == thisMonth }
    val todayTotal = todayRecords.sumOf { it.amount }
    val monthTotal = monthRecords.sumOf { it.amount }
    val todayQty = todayRecords.sumOf { it.qty }
    val monthQty = monthRecords.sumOf { it.qty }
    // Controls whether the clear-all confirmation dialog is shown.
    var confirmClear by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once on entry. Until loading finishes, the screen shows whatever
    // AppState.sales already holds.
    LaunchedEffect(Unit) { AppState.loadSales(context) }

    // Shares all sales as CSV text through the system chooser
    fun shareCsv() {
        // The header order must match the order of the fields mapped for each record below.
        val rows = listOf(listOf("tanggal", "jam", "jumlah", "profile", "harga_satuan", "total", "catatan")) +
            // Accounting.csv quotes a profile or note holding a comma, quote or line break, so the
            // columns of that row stay in place.
            AppState.sales.map { r ->
                listOf(r.date, r.time, "${r.qty}", r.profile, "${r.priceEach}", "${r.amount}", r.note)
            }
        // The CSV goes as plain EXTRA_TEXT, not as a file. The subject only carries a file name
        // for receiving apps that use it.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            // The appended newline makes the last row end with a line break.
            putExtra(Intent.EXTRA_TEXT, Accounting.csv(rows) + "\n")
            putExtra(Intent.EXTRA_SUBJECT, "laporan_penjualan.csv")
        }
        context.startActivity(Intent.createChooser(intent, "Export laporan"))
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { SalesTotalsCard(todayQty, todayTotal, cur, thisMonth, monthQty, monthTotal) }
        // The trailing lambda is onClear. It only opens the dialog, and deletion happens on
        // confirm.
        item { SalesActionsRow({ shareCsv() }) { confirmClear = true } }
        item { SalesHistoryHeader() }
        item { SalesHistoryNote() }

        if (AppState.sales.isEmpty()) {
            item { EmptySalesItem() }
        } else {
            // Rows are keyed by record id, so ids must be unique: LazyColumn throws on duplicate
            // keys.
            items(AppState.sales, key = { it.id }) { record -> SaleRow(record, cur) }
        }
        item { SalesListEndSpacer() }
    }

    // Confirming clears all sales and then closes the dialog. Dismissing only closes it.
    if (confirmClear) {
        ConfirmDialog(
            "Hapus semua laporan?",
            "Semua riwayat penjualan di HP ini akan dihapus permanen.",
            "Hapus",
            { AppState.clearSales(); confirmClear = false }, { confirmClear = false }
        )
    }
}

// Jumlah voucher dan total hari ini serta bulan ini.
@Composable
private fun SalesTotalsCard(todayQty: Int, todayTotal: Int, cur: String, thisMonth: String, monthQty: Int, monthTotal: Int) {
    ModernCard {
        Text("Hari ini", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // formatMoney takes a string, so the Int totals are converted first.
        Text("$todayQty voucher · ${Formatters.formatMoney(todayTotal.toString(), cur)}", fontWeight = FontWeight.Bold)
        Text("Bulan $thisMonth", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text("$monthQty voucher · ${Formatters.formatMoney(monthTotal.toString(), cur)}", fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SalesActionsRow(onExport: () -> Unit, onClear: () -> Unit) {
    // Both buttons have weight 1f, so they split the row width equally.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onExport, modifier = Modifier.weight(1f)) { Text("Export CSV") }
        OutlinedButton(onClick = onClear, modifier = Modifier.weight(1f)) { Text("Hapus semua") }
    }
}

@Composable
private fun SalesHistoryHeader() { SectionHeader("Riwayat Penjualan") }

@Composable
private fun SalesHistoryNote() {
    Text("Penjualan voucher yang dicatat di HP ini.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

@Composable
private fun EmptySalesItem() { EmptyView("Belum ada penjualan tercatat") }

@Composable
private fun SaleRow(record: SaleRecord, cur: String) {
    ModernCard {
        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text("${record.qty} x ${record.profile}", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // The note is appended after a middle dot only when it is not blank.
                Text("${record.date} ${record.time}" + if (record.note.isNotBlank()) " · ${record.note}" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            // The amount sits at the right edge because the text column's weight takes the
            // remaining width.
            Text(Formatters.formatMoney(record.amount.toString(), cur), fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }
}

/**
 * Leaves room below the last item so it is not flush with the screen edge.
 */
@Composable
private fun SalesListEndSpacer() { Spacer(Modifier.height(16.dp)) }

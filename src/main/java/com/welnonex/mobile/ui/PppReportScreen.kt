/*
 * Shows the PPP payment report of the selected session for a chosen period, with a total and a
 * control that deletes the whole month's records. PppReportScreen holds all the state: filter,
 * loading flag, error, records and the pending-delete flag. It loads from WelnonexRepository
 * whenever the session or filter changes, then passes plain values and callbacks to
 * PppReportContent. A filter change goes back up through onFilterChange, which restarts the load.
 * A confirmed delete calls the repository and then reloads.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppSaleRecord
import com.welnonex.mobile.ui.common.AsyncScreen
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.DateFilterBar
import com.welnonex.mobile.ui.common.EmptyView
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.util.Formatters
import com.welnonex.mobile.util.PeriodFilter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun PppReportScreen() {
    // With no selected session the composable returns before creating any state, so nothing is
    // shown.
    val session = AppState.selected ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val currency = session.currency
    // The screen opens on today's period; loading starts true because the first load begins at
    // once.
    var filter by remember { mutableStateOf(PeriodFilter.today()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var records by remember { mutableStateOf<List<PppSaleRecord>>(emptyList()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The load in flight; a newer load cancels it, so a slower answer for an earlier period cannot
    // overwrite the records of the current one.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Sets loading before cancelling the earlier job, so the spinner covers the gap until the new
    // job's result arrives.
    fun load() {
        loading = true
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                // The repository is queried by month only, and filter.accepts then narrows that
                // list to the filter's dates. A single-day filter therefore shows only that day
                // out of the month's records.
                val all = WelnonexRepository.pppSellingReport(session, filter.monthYear)
                records = all.filter { filter.accepts(it.date) }
                // The error is cleared only after a successful load, so a failed reload keeps
                // showing its message.
                error = null
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // Exceptions with a null message fall back to a fixed text.
                error = e.message ?: "Gagal memuat laporan"
            } finally {
                // Runs on success, failure and cancellation alike.
                loading = false
            }
        }
    }

    // Auto-load when the screen opens or when the period changes.
    LaunchedEffect(session.id, filter) { load() }

    // The total sums the already filtered records by their integer price; for example, prices 5000
    // and 10000 give 15000.
    val totalPrice = records.sumOf { it.priceInt }

    // Retry calls the same load(), which cancels any job still running.
    AsyncScreen(loading = loading, error = error, onRetry = { load() }) {
        PppReportContent(
            totalPrice = totalPrice,
            currency = currency,
            ctx = ctx,
            filter = filter,
            onFilterChange = { filter = it },
            records = records,
            confirmDelete = { confirmDelete = true },
        )
    }

    // Confirming closes the dialog before the router call starts.
    if (confirmDelete) {
        // The message names the month, not the filter's label, because the delete works on
        // filter.monthYear even when the filter covers a shorter period.
        val msg = "Semua record penjualan PPP bulan ${filter.monthLabel} akan dihapus dari router."
        ConfirmDialog(
            title = "Hapus data laporan?", message = msg, confirmText = "Hapus",
            onConfirm = {
                confirmDelete = false
                scope.launch {
                    try {
                        // Deletes every PPP record of the filter's month, as the dialog text says;
                        // load() runs only after the delete call returns without throwing.
                        AppState.toast(WelnonexRepository.removePppSales(session, filter.monthYear).second)
                        // The reload fetches the month again, so the list shows what the router
                        // still holds after the delete.
                        load()
                    } catch (e: Exception) { error = e.message ?: "Gagal menghapus laporan" }
                }
            },
            onDismiss = { confirmDelete = false }
        )
    }
}

@Composable
private fun PppReportContent(
    totalPrice: Int,
    currency: String,
    ctx: Context,
    filter: PeriodFilter,
    onFilterChange: (PeriodFilter) -> Unit,
    records: List<PppSaleRecord>,
    confirmDelete: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { PppFilterItem(filter, onFilterChange) }
        item {
            ModernCard {
                Text("Pembayaran PPP · ${filter.label}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // The integer total is turned into a string because formatMoney takes the price as
                // a string, the same way it takes record.price.
                Text(Formatters.formatMoney(totalPrice.toString(), currency), fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text("${records.size} pembayaran", fontSize = 12.sp)
                // The button is disabled when the filtered list is empty. When enabled, it still
                // removes every record of the month, not only those counted here.
                OutlinedButton(onClick = confirmDelete, enabled = records.isNotEmpty()) { Text("Hapus data bulan ini") }
            }
        }
        // The empty view appears below the summary card, so the filter stays usable with no
        // results.
        if (records.isEmpty()) item { EmptyView("Belum ada pembayaran PPP pada periode ini") }
        // Records are keyed by id, and LazyColumn rejects duplicate keys, so ids must be unique
        // within the list.
        items(records, key = { it.id }) { r -> ModernCard { PppSaleRecordCard(r, currency) } }
    }
}

@Composable
private fun PppSaleRecordCard(record: PppSaleRecord, currency: String) {
    Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(record.user, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text("${record.date} ${record.time} • ${record.profile}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        // Each row shows the record's price string as received, while the total uses priceInt.
        Text(Formatters.formatMoney(record.price, currency),
            fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

/**
 * Owns no state of its own; the filter value lives in the caller, so each change goes back through
 * onChange and recomposes everything that reads it.
 */
@Composable
private fun PppFilterItem(filter: PeriodFilter, onChange: (PeriodFilter) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Filter periode", modifier = Modifier.padding(start = 4.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // The caller's callback is passed straight through, so DateFilterBar changes the screen's
        // filter directly.
        DateFilterBar(
            filter = filter,
            onChange = onChange
        )
    }
}

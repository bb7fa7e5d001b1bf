package com.welnonex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppSaleRecord
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.AsyncScreen
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.util.PeriodFilter

import kotlinx.coroutines.launch

@Composable
fun PppReportScreen() {
    // Without a selected router session nothing is composed, and none of the state below is
    // created.
    val session = AppState.selected ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val currency = session.currency
    var filter by remember { mutableStateOf(PeriodFilter.today()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var records by remember { mutableStateOf<List<PppSaleRecord>>(emptyList()) }
    var confirmDelete by remember { mutableStateOf(false) }

    fun load() {
        loading = true
        scope.launch {
            try {
                // The repository is queried by month, so narrower periods such as a single day are
                // cut down on the client with filter.accepts.
                val all = WelnonexRepository.pppSellingReport(session, filter.monthYear)
                records = all.filter { filter.accepts(it.date) }
                error = null
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none, so the error view
                // still shows text.
                error = e.message ?: "Gagal memuat laporan"
            } finally {
                loading = false
            }
        }
    }

    // Auto-load when the screen opens or when the period changes.
    LaunchedEffect(session.id, filter) { load() }

    // Recomputed on every recomposition from the filtered list; it is 0 when the list is empty.
    val totalPrice = records.sumOf { it.priceInt }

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

    // The dialog stays open after confirm, because only onDismiss clears confirmDelete.
    if (confirmDelete) {
        val msg = "Semua record penjualan PPP bulan ${filter.monthLabel} akan dihapus dari router."
        ConfirmDialog(
            title = "Hapus data laporan?", message = msg, confirmText = "Hapus",
            onConfirm = {
                scope.launch {
                    try {
                        // Deletes the records currently loaded, which passed the day filter,
                        // though the dialog text speaks of the whole month; load() runs only after
                        // the delete call returns without throwing.
                        WelnonexRepository.deletePppSellingReport(session, records)
                        load()
                    } catch (e: Exception) { error = e.message }
                }
            },
            onDismiss = { confirmDelete = false }
        )
    }
}

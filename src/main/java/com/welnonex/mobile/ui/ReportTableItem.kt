package com.welnonex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welnonex.mobile.util.AccountBalance

/** Tabel neraca saldo untuk item LazyColumn: header row, data per akun, total. */
@Composable
private fun ReportTable(
    trial: List<AccountBalance>,
    currency: String,
) {
    val headers = listOf("Kode", "Akun", "Debit", "Kredit")
    // Debit and credit are packed into one "debit|credit" string in the third cell.
    val rows = trial.map { Triple(it.code, it.name, "${it.debit}|${it.credit}") }
    // Blank code and the literal "TOTAL" name mark this row; the predicate below matches on that
    // name.
    val totalRow = Triple(
        "",
        "TOTAL",
        "${trial.sumOf { it.debit }}|${trial.sumOf { it.credit }}",
    )
    ReportTable(
        headers,
        rows + totalRow,
        { it.second == "TOTAL" },
        OnSurfaceColor,
        true,
        remember(currency) {
            { cell ->
                // Sel yang bukan angka diformat sebagai 0.
                formatMoney(currency, cell.toIntOrNull() ?: 0)
            }
        },
    )
}

@Composable
internal fun LazyItemScope.ReportTableItem(
    trial: List<AccountBalance>,
    currency: String,
) {
    ReportTable(trial = trial, currency = currency)
}

/*
 * Renders a trial balance as a four-column table inside a lazy list item. The entry point turns
 * each account into a code, name and "debit|credit" triple. It then appends a TOTAL row of summed
 * debits and credits and hands everything to the generic table, which splits, formats and draws
 * the amounts.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.util.AccountBalance
import com.welnonex.mobile.util.Formatters

/** Tabel neraca saldo untuk item LazyColumn: header row, data per akun, total. */
@Composable
private fun ReportTable(
    trial: List<AccountBalance>,
    currency: String,
) {
    val headers = listOf("Kode", "Akun", "Debit", "Kredit")
    // Debit and credit travel as one string joined by "|", which the generic table splits back
    // into two cells; for example, debit 100 and credit 0 become "100|0".
    val rows = trial.map { Triple(it.code, it.name, "${it.debit}|${it.credit}") }
    // The code cell is left empty and the columns are summed, so debits 100 and 50 with credits 0
    // and 150 give "150|150".
    val totalRow = Triple(
        "",
        "TOTAL",
        "${trial.sumOf { it.debit }}|${trial.sumOf { it.credit }}",
    )
    // Positional call to the generic overload with splitAmount true, so any row whose name is
    // exactly TOTAL is drawn bold. The formatter is remembered per currency.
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

/**
 * Draws [headers] then one row per triple (code, name, amount cell); with [splitAmount] the amount
 * cell "debit|credit" fills two columns. Rows matching [isTotal] are bold; amounts go through [money].
 */
@Composable
private fun ReportTable(
    headers: List<String>,
    rows: List<Triple<String, String, String>>,
    isTotal: (Triple<String, String, String>) -> Boolean,
    rowColor: @Composable (Triple<String, String, String>) -> Color,
    splitAmount: Boolean,
    money: (String) -> String,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            headers.forEach { Text(it, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 12.sp) }
        }
        HorizontalDivider()
        rows.forEach { row ->
            val weight = if (isTotal(row)) FontWeight.Bold else FontWeight.Normal
            // Splitting keeps each row at four cells, so it lines up with the four equal-weight
            // headers.
            val amounts = if (splitAmount) row.third.split("|") else listOf(row.third)
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                (listOf(row.first, row.second) + amounts.map(money)).forEach {
                    Text(it, Modifier.weight(1f), color = rowColor(row), fontWeight = weight, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Turns the Int back into a string because Formatters.formatMoney takes the amount as text.
 */
private fun formatMoney(currency: String, amount: Int): String = Formatters.formatMoney(amount.toString(), currency)

/*
 * Renders two equal-width accounting buttons side by side. The first only sets the caller-owned
 * addingExpense flag to true. The second passes all four reports, the context and the period
 * filter to shareCsv. This composable keeps no state of its own.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.util.AccountBalance
import com.welnonex.mobile.util.CashBookRow
import com.welnonex.mobile.util.CashFlow
import com.welnonex.mobile.util.IncomeStatement
import com.welnonex.mobile.util.PeriodFilter

@Composable
internal fun AccountingActions(
    income: IncomeStatement,
    cashFlow: CashFlow,
    cashBook: List<CashBookRow>,
    trial: List<AccountBalance>,
    ctx: Context,
    addingExpense: MutableState<Boolean>,
    filter: MutableState<PeriodFilter>,
) {
    // Catat Pengeluaran + Bagikan/Ekspor CSV.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Giving both buttons weight(1f) splits the row's width evenly after the 8.dp gap. Zero
        // horizontal padding leaves the labels the full button width.
        Button(onClick = { addingExpense.value = true },
            modifier = Modifier.weight(1f), shape = MaterialTheme.shapes.small,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 11.dp)) { Text("Catat Pengeluaran") }
        // The click lambda captures the report values from the current composition, so an export
        // uses whatever was last passed in.
        OutlinedButton(onClick = { shareCsv(income, cashFlow, cashBook, trial, ctx, filter) },
            modifier = Modifier.weight(1f), shape = MaterialTheme.shapes.small,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 11.dp)) { Text("Bagikan/Ekspor CSV") }
    }
}

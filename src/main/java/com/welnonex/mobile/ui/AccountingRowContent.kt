package com.welnonex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.ui.theme.dangerRed
import com.welnonex.mobile.ui.theme.successGreen
import com.welnonex.mobile.util.CashBookRow

private class AccountingRowContent(private val row: CashBookRow, private val currency: String) {
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.padding(11.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A row counts as incoming only when debit is strictly positive; a zero debit falls to
            // the outgoing style and shows the credit, even if credit is also zero.
            val c = if (row.debit > 0) successGreen else dangerRed
            Box(Modifier.size(30.dp).background(c.copy(alpha = 0.13f), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                Icon(if (row.debit > 0) Icons.Default.TrendingUp else Icons.Default.TrendingDown, null, Modifier.size(16.dp), tint = c)
            }
            Spacer(Modifier.width(9.dp))
            // Weight 1 lets the description column take the leftover width, keeping the amount
            // column at its natural size on the right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // One line only, so a long description cannot push the row taller.
                Text(row.description, fontWeight = FontWeight.Bold, fontSize = 12.5.sp, maxLines = 1)
                Text("${row.date} ${row.time} · ${row.ref}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // Sign and amount follow the same debit test as the colour, so a row with debit
                // 5000 shows "+" and 5000 while credit is ignored.
                Text((if (row.debit > 0) "+" else "−") + accountingScreenMoney(currency, if (row.debit > 0) row.debit else row.credit), fontWeight = FontWeight.Bold, color = c, fontSize = 12.5.sp)
                // Balance is shown as given, with no sign prefix, whatever its value.
                Text("Saldo ${accountingScreenMoney(currency, row.balance)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
        }
    }
}

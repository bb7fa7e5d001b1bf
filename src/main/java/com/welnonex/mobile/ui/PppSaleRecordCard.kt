package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.PppSaleRecord
import com.welnonex.mobile.util.Formatters

/**
 * The currency string goes straight to Formatters.formatMoney with record.price, so the card never
 * formats amounts itself.
 */
private class PppSaleRecordCard(private val record: PppSaleRecord, private val currency: String) {

    @Composable
    operator fun invoke(card: ColumnScope) = Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Weight 1f makes the text column take all width left after the price, keeping the price
        // pinned at the row's right end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(record.user, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // Date, time and profile share one muted line, separated by a bullet, below the bold
            // user name.
            Text("${record.date} ${record.time} • ${record.profile}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        Text(Formatters.formatMoney(record.price, currency),
            fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

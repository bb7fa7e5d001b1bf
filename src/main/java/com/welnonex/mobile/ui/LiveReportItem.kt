/*
 * Shows one summary card in a lazy list that merges sales from two sources: router records tied to
 * a session and records kept on the phone. The caller passes both lists plus a precomputed total
 * for each. The card first shows the combined count and amount, then a per-source breakdown, with
 * every amount formatted in the session's currency.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.RouterSaleRecord
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.util.Formatters

/**
 * The totals are used as given and never re-summed from the lists, so the caller must keep
 * routerTotal matched to records and localTotal matched to localRecords.
 */
@Composable
internal fun LazyItemScope.LiveReportItem(
    localRecords: List<SaleRecord>,
    routerTotal: Int,
    localTotal: Int,
    session: RouterSession,
    records: List<RouterSaleRecord>,
) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer)) {
        Column(Modifier.padding(14.dp)) {
            Text("Penjualan Bulan Ini", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            // The count adds both list sizes, so 3 router records plus 2 local records shows 5.
            Text("${records.size + localRecords.size} transaksi", fontSize = 13.sp)
            // The two Int totals are added before formatting, so 15000 + 5000 is passed to
            // formatMoney as the string "20000". A sum past Int range would wrap.
            Text("Total: ${Formatters.formatMoney((routerTotal + localTotal).toString(), session.currency)}", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(Modifier.height(4.dp))
            // Each source is formatted on its own, so the two lines add up to the combined figures
            // shown above.
            Text(
                "Dipakai di router: ${records.size} · ${Formatters.formatMoney(routerTotal.toString(), session.currency)}\nDicatat di HP: ${localRecords.size} · ${Formatters.formatMoney(localTotal.toString(), session.currency)}",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

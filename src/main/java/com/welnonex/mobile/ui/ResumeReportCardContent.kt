/*
 * Renders a month header, the caller's voucher count and total, then a smaller line comparing
 * router totals with totals summed from localRecords. Every amount is converted to a string and
 * passed to Formatters.formatMoney with the session currency.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.util.Formatters

/**
 * Isi kartu resume: jumlah voucher, total uang, serta perbandingan data router dengan data yang dicatat di HP.
 */
@Composable
internal fun ColumnScope.ResumeReportCardContent(
    totalQty: Int,
    totalAmount: Int,
    session: RouterSession,
    localRecords: List<SaleRecord>,
    month: String,
    routerRows: List<Triple<String, Int, Int>>
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(
            "Resume $month",
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp
        )
        // totalQty and totalAmount are shown exactly as the caller passes them. They are not
        // recomputed from routerRows or localRecords.
        Text("$totalQty voucher", fontSize = 13.sp)
        Text(
            "Total: ${Formatters.formatMoney(totalAmount.toString(), session.currency)}",
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp
        )
        Spacer(Modifier.height(4.dp))
        // Each Triple's second value counts as vouchers and its third as money. For example, rows
        // (a,2,10000) and (b,3,5000) give 5 vouchers and 15000, and an empty list gives 0.
        val routerQty = routerRows.sumOf { it.second }
        val routerAmount = routerRows.sumOf { it.third }
        // Router and local figures share one Text, split by a newline. The local sums are
        // recomputed on every recomposition.
        Text(
            "Dipakai di router: $routerQty voucher · ${Formatters.formatMoney(routerAmount.toString(), session.currency)}\n" +
                "Dicatat di HP: ${localRecords.sumOf { it.qty }} voucher · ${Formatters.formatMoney(localRecords.sumOf { it.amount }.toString(), session.currency)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
    }
}

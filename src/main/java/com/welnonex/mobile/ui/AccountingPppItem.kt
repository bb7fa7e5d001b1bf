/*
 * Shows a button that pulls PPP payments from the router, with a hint below it whose text depends
 * on how many PPP records match the given month. The count comes from the ppp list passed in. The
 * button instead reads the period from filter at click time and hands it to
 * AppState.sinkronPppDariRouter, which reports back through a toast.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.PppPaymentRecord
import com.welnonex.mobile.util.PeriodFilter

/**
 * The match is exact string equality between each record's month and month, so both must use the
 * same format. An empty list gives a count of 0.
 */
@Composable
internal fun AccountingPppItem(ppp: List<PppPaymentRecord>, month: String, filter: MutableState<PeriodFilter>) {
    // Jumlah pembayaran PPP yang tercatat di HP untuk bulan periode terpilih.
    val pppInMonth = ppp.count { it.month == month }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The sync callback ignores its first argument and only shows the message it receives.
        OutlinedButton(
            onClick = {
                AppState.sinkronPppDariRouter(filter.value.monthYear) { _, pesan ->
                    AppState.toast(pesan)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 11.dp),
        ) { Text("Sinkronkan PPP dari Router") }
        Spacer(Modifier.height(6.dp))
        // A count of zero selects the explanatory hint. Any positive count is put into the text,
        // so 3 gives "3 pembayaran PPP tercatat…".
        Text(
            if (pppInMonth == 0) "Belum ada pembayaran PPP tercatat di HP untuk periode ini. Pembayaran yang dicatat sebelum v1.0.18 hanya tersimpan di router — tekan tombol di atas untuk menariknya. Setelah itu pendapatan PPP ikut dihitung di Laba Rugi."
            else "$pppInMonth pembayaran PPP tercatat di HP untuk periode ini dan sudah masuk sebagai Pendapatan PPP / Bulanan. Tekan tombol di atas kalau ada pembayaran yang dicatat langsung di router.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
    }
}

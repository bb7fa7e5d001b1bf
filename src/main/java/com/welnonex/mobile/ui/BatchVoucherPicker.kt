/*
 * Renders the section where the user switches the active saved voucher batch or asks to delete the
 * current one. The caller supplies labelBatch and daftarBatch as parallel lists, because a chosen
 * label is mapped back to its entry by position. A selection goes to AppState.selectVoucherBatch
 * with that entry's id. Deletion only sets hapusBatch to true, so confirming and removing the
 * batch is left to whoever observes that state.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.VoucherBatchEntry
import com.welnonex.mobile.ui.common.DropdownField

/** Pemilih batch voucher (picker) — pilih & hapus batch untuk cetak ulang. */
internal class BatchVoucherPicker(
    private val labelBatch: List<String>,
    private val batchTerpilih: VoucherBatchEntry?,
    private val daftarBatch: SnapshotStateList<VoucherBatchEntry>,
    private val hapusBatch: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Layers, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Batch voucher", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Text("Pilih batch lain untuk cetak ulang — tidak perlu generate lagi.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(10.dp))
            // With no selected batch the dropdown shows the first label, or empty text when there
            // are no batches; for labels ["A","B"] and a null selection it shows "A" without
            // calling selectVoucherBatch.
            val selectedLabel = batchTerpilih?.label() ?: labelBatch.firstOrNull().orEmpty()
            // The select lambda is remembered with labelBatch and daftarBatch as keys, so it is
            // rebuilt whenever either list instance changes.
            DropdownField(
                label = "Batch",
                options = labelBatch,
                selected = selectedLabel,
                onSelect = remember(labelBatch, daftarBatch) { { pilihan: String ->
                    val idx = labelBatch.indexOf(pilihan)
                    // indexOf returns the first match, so duplicate labels resolve to the earliest
                    // entry, and an unknown label gives -1 and is ignored.
                    if (idx >= 0) AppState.selectVoucherBatch(daftarBatch[idx].id)
                } },
            )
            // The delete button appears only for a real selection, not for the fallback first
            // label.
            if (batchTerpilih != null) {
                TextButton(onClick = remember { { hapusBatch.value = true } }) { DeleteBatchLabel() }
            }
        }
    }
}

@Composable
private fun DeleteBatchLabel() {
    Text("Hapus batch ini dari riwayat", color = MaterialTheme.colorScheme.error)
}

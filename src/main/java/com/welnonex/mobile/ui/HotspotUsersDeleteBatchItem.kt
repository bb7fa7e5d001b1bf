package com.welnonex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.util.VoucherBatch

/**
 * Item UI: Hapus batch (chip).
 */
internal class HotspotUsersDeleteBatchItem(
    private val batchCounts: Map<String?, Int>,
    private val b: VoucherBatch,
    private val busyDelete: MutableState<Boolean>,
    private val confirmBatch: MutableState<VoucherBatch?>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun LazyItemScope.invoke() {
        // A batch with no entry in the counts map shows 0. The chip is disabled while a delete is
        // running. Tapping it only marks the batch for confirmation.
        DeleteBatchChip(
            count = batchCounts[b.raw] ?: 0,
            enabled = !busyDelete.value,
            onClick = { confirmBatch.value = b }
        )
    }

}

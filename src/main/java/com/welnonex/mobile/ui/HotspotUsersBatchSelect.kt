/*
 * Toggles the batch filter for one voucher batch by storing that batch's raw string in shared
 * Compose state.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.util.VoucherBatch

/**
 * Aksi: pilih batch (toggle).
 */
internal class HotspotUsersBatchSelect(
    private val b: VoucherBatch,
    private val batchFilter: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Choosing the batch that is already active clears the filter to null. Any other batch
        // replaces it, so only one batch filters at a time.
        batchFilter.value = if (batchFilter.value == b.raw) null else b.raw
    }

}

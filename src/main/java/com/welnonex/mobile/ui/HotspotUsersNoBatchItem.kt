package com.welnonex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Item UI: Tanpa batch.
 */
internal class HotspotUsersNoBatchItem(
    private val noBatchCount: Int,
    private val batchFilter: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun LazyItemScope.invoke() {
        // Here the batch filter holds three states: null for all batches, "" for no batch, and a
        // batch's raw value for that batch. Tapping again clears it.
        BatchChip(
            label = "Tanpa batch",
            count = noBatchCount,
            selected = batchFilter.value == "",
            onClick = { batchFilter.value = if (batchFilter.value == "") null else "" }
        )
    }

}

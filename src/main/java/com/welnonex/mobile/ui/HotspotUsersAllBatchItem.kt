package com.welnonex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.HotspotUser

/**
 * Item UI: Semua batch.
 */
internal class HotspotUsersAllBatchItem(
    private val users: MutableState<List<HotspotUser>>,
    private val batchFilter: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun LazyItemScope.invoke() {
        // The count is the size of the whole user list, not a per-batch number. A null filter
        // means all batches, so this chip clears any batch choice.
        BatchChip(
            label = "Semua batch",
            count = users.value.size,
            selected = batchFilter.value == null,
            onClick = { batchFilter.value = null }
        )
    }

}

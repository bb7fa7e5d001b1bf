package com.welnonex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Item UI: Semua (pill 'Semua').
 */
internal class HotspotUsersProfileAllItem(
    private val profileFilter: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun LazyItemScope.invoke() {
        // The profile filter uses the fixed string "all" for no profile filter, so this pill shows
        // as selected only while that value is set.
        FilterChipPill(
            label = "Semua",
            selected = profileFilter.value == "all",
            onClick = { profileFilter.value = "all" }
        )
    }

}

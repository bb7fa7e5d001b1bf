package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.ui.common.DateFilterBar
import com.welnonex.mobile.util.PeriodFilter

/**
 * Owns no state of its own; the filter value lives in the caller's MutableState, so writing it
 * recomposes everything that reads it.
 */
private class PppFilterItem(private val filterState: MutableState<PeriodFilter>) {

    @Composable
    operator fun invoke(it: LazyItemScope) = Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Filter periode", modifier = Modifier.padding(start = 4.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // Each change replaces the whole filter value, never edits it in place, so readers of the
        // state always see a new value.
        DateFilterBar(
            filter = filterState.value,
            onChange = { filterState.value = it }
        )
    }
}

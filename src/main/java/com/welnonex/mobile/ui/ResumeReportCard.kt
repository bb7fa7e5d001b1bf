/*
 * Wraps the monthly resume in a full-width Material 3 card tinted with the theme's
 * primaryContainer color. It passes all six arguments unchanged to ResumeReportCardContent. As a
 * LazyItemScope extension, it can only be called from inside a lazy list item.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.SaleRecord

/**
 * Kartu ringkasan resume bulanan dengan warna primaryContainer.
 */
@Composable
internal fun LazyItemScope.ResumeReportCard(
    totalQty: Int,
    totalAmount: Int,
    session: RouterSession,
    localRecords: List<SaleRecord>,
    month: String,
    routerRows: List<Triple<String, Int, Int>>
) {
    // The card's content lambda has a ColumnScope receiver, which is what allows the ColumnScope
    // extension ResumeReportCardContent to be called here.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) { ResumeReportCardContent(totalQty, totalAmount, session, localRecords, month, routerRows) }
}

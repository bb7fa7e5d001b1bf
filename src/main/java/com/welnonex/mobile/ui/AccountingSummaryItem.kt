/*
 * Renders one lazy-list item: a rounded card with a gradient background that shows the net figure
 * of an IncomeStatement, three side-by-side stats and the current period label. The statement and
 * currency are fixed when the item is built. The period comes from a shared
 * MutableState<PeriodFilter> that is read during composition, so any write to that state elsewhere
 * recomposes the card with the new labels. Content is an extension on LazyItemScope, so it can
 * only be called from inside a lazy list's item block.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.ui.theme.HeroGradient
import com.welnonex.mobile.util.IncomeStatement
import com.welnonex.mobile.util.PeriodFilter

import java.util.Locale

/**
 * Holds the MutableState itself rather than its value. The value reads inside Content then
 * subscribe this composition to later filter changes instead of freezing one period.
 */
internal class AccountingSummaryItem(
    private val income: IncomeStatement,
    private val filter: MutableState<PeriodFilter>,
    private val currency: String,
) {
    @Composable
    fun LazyItemScope.Content() {

                        // The transparent container, zero elevation and null border leave the card
                        // with no visuals of its own. It contributes only its large shape, to
                        // which the Material3 card clips its content, so the gradient gets rounded
                        // corners.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.large,
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                            border = null,
                        ) {
                            // The background comes before the padding in the chain, so the
                            // gradient also fills the 16dp inset around the text.
                            Box(
                                modifier = Modifier
                                    .background(Brush.linearGradient(HeroGradient))
                                    .padding(16.dp),
                            ) {
                                Column(Modifier.fillMaxWidth()) {
                                    Text(
                                        "Laba Bersih · ${filter.value.monthLabel}",
                                        color = Color.White.copy(alpha = 0.85f),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        money(currency, income.netIncome),
                                        color = Color.White,
                                        style = MaterialTheme.typography.headlineSmall,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    // Because every child has weight 1f, the Row takes the full
                                    // width available to it and splits what is left after spacing
                                    // equally. For example, 300dp minus two 10dp gaps leaves about
                                    // 93.3dp per stat.
                                    Row(
                                        Modifier,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        HeroStat(
                                            "Pendapatan",
                                            money(currency, income.totalRevenue),
                                            Modifier.weight(1f),
                                        )
                                        HeroStat(
                                            "Beban",
                                            money(currency, income.totalExpense),
                                            Modifier.weight(1f),
                                        )
                                        // Locale.US keeps the decimal separator a dot whatever the
                                        // device locale is, and %% prints a literal percent sign.
                                        // A marginPercent of 12.345 therefore shows as "12.3%".
                                        HeroStat(
                                            "Margin",
                                            String.format(Locale.US, "%.1f%%", income.marginPercent),
                                            Modifier.weight(1f),
                                        )
                                    }
                                    // The spacer sits inside the condition, so when dayOnly is
                                    // false the column ends directly after the stats row with no
                                    // trailing gap.
                                    if (filter.value.dayOnly) {
                                        Spacer(Modifier.height(8.dp))
                                        Text(
                                            "Filter: ${filter.value.label}",
                                            color = Color.White.copy(alpha = 0.85f),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }
    }
}

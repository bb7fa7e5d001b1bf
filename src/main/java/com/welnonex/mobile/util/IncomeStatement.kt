/*
 * Summarizes revenue and expense balances into totals, net income, a profit flag and a margin,
 * recomputing every value from the two lists on each access.
 */
package com.welnonex.mobile.util

data class IncomeStatement(
    val revenue: List<AccountBalance>,
    val expenses: List<AccountBalance>,
) {
    val totalRevenue get() = revenue.sumOf { it.normalBalance }
    val totalExpense get() = expenses.sumOf { it.normalBalance }
    val netIncome get() = totalRevenue - totalExpense
    /**
     * Break-even, a net income of zero, counts as profit.
     */
    val isProfit get() = netIncome >= 0
    /** Margin laba = laba bersih / total pendapatan × 100. */
    val marginPercent get() =
        if (totalRevenue == 0) 0.0 else netIncome.toDouble() / totalRevenue * 100.0
}

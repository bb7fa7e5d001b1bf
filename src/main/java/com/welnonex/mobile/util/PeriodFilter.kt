package com.welnonex.mobile.util

import java.util.Calendar

/**
 * Periode laporan: satu bulan ([month] 0-based), atau satu hari di bulan itu bila [dayOnly].
 * [day] is kept while the filter covers the whole month, so switching back to a single day
 * returns to it.
 */
data class PeriodFilter(val year: Int, val month: Int, val day: Int, val dayOnly: Boolean) {
    /** "yyyy-MM", the month key records are loaded and matched by. */
    val monthYear: String get() = DateFilter.monthYear(year, month)
    val monthLabel: String get() = DateFilter.monthLabel(month, year)
    val label: String get() = if (dayOnly) DateFilter.label(day, month, year) else monthLabel

    /** Whether a record of this period's month, dated [date], passes the day filter. */
    fun accepts(date: String): Boolean = !dayOnly || DateFilter.matchesDay(date, day)

    /** One step back or forward: a day while [dayOnly], otherwise a month. */
    fun shift(steps: Int): PeriodFilter {
        val c = Calendar.getInstance().apply { clear(); set(year, month, day) }
        return of(if (dayOnly) DateFilter.shift(c, steps) else DateFilter.shiftMonths(c, steps), dayOnly)
    }

    companion object {
        /** Hari ini, disaring per hari. */
        fun today(): PeriodFilter = of(Calendar.getInstance(), true)

        private fun of(c: Calendar, dayOnly: Boolean) =
            PeriodFilter(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), dayOnly)
    }
}

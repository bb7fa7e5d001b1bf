package com.welnonex.mobile.util

import java.util.Calendar
import java.util.Locale

/**
 * Helper tanggal: geser maju/mundur (hari / bulan) + label.
 */
object DateFilter {

    val MONTHS_ID = listOf(
        "Januari", "Februari", "Maret", "April", "Mei", "Juni",
        "Juli", "Agustus", "September", "Oktober", "November", "Desember",
    )

    /** Label tanggal: "28 Mei 2026". */
    fun label(day: Int, month: Int, year: Int): String = "$day ${monthName(month)} $year"

    /** Label bulan: "Mei 2026". */
    fun monthLabel(month: Int, year: Int): String = "${monthName(month)} $year"

    /**
     * month is 0-based; out-of-range values such as 12 or -1 fall back to "Januari" instead of
     * throwing.
     */
    fun monthName(month: Int): String = MONTHS_ID.getOrElse(month) { MONTHS_ID[0] }

    /** "yyyy-MM" untuk pencocokan bulan (month 0-based). */
    fun monthYear(year: Int, month: Int): String = String.format(Locale.US, "%04d-%02d", year, month + 1)

    /** Geser tanggal [date] sebanyak [days] hari. */
    fun shift(date: Calendar, days: Int): Calendar = (date.clone() as Calendar).apply {
        // Works on a clone, so the caller's Calendar is never changed. Calendar rolls over month
        // and year, e.g. 31 Jan + 1 gives 1 Feb.
        add(Calendar.DATE, days)
    }

    /** Geser bulan [date] sebanyak [months] bulan. */
    fun shiftMonths(date: Calendar, months: Int): Calendar = (date.clone() as Calendar).apply {
        add(Calendar.MONTH, months)
    }

    /**
     * Apakah [recordDate] jatuh pada hari ke-[day] (tanpa memedulikan bulan/tahun).
     */
    fun matchesDay(recordDate: String, day: Int): Boolean {
        val d = RosDate.dayOf(recordDate) ?: return false
        // Leading zeros are stripped, so "05" matches 5. "00" becomes empty and never matches, and
        // neither does a null day.
        return d.trimStart('0').toIntOrNull() == day
    }
}

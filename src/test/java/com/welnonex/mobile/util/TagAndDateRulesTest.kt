package com.welnonex.mobile.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The comment tags, dates, versions and phone numbers that billing and reports rest on. */
class TagAndDateRulesTest {

    @Test
    fun secretCommentTags() {
        val c = "Budi 0812-3456-7890 [Due:05] [Paid:2025-03] [price:150.000]"
        assertEquals(5, TagSecret.dueDay(c))
        assertNull(TagSecret.dueDay("[Due:32]"))
        assertEquals("2025-03", TagSecret.paidPeriod(c))
        assertEquals(150000, TagSecret.price(c))
        assertEquals(0, TagSecret.price("tanpa harga"))
        assertEquals("6281234567890", TagSecret.phone(c))
    }

    @Test
    fun phoneNumbers() {
        assertEquals("6281234567890", WaNumber.normalize("+62 812-3456-7890"))
        assertEquals("", WaNumber.normalize("-"))
        assertEquals("", WaNumber.firstPhoneIn("id 12345 no hp"))
    }

    @Test
    fun routerDatesInBothForms() {
        assertEquals("22", RosDate.dayOf("may/22/2026"))
        assertEquals("22", RosDate.dayOf("2026-05-22 19:16:50"))
        assertNull(RosDate.dayOf("never"))
        assertEquals("2025-03-05", RosDate.isoDate("mar/05/2025"))
        assertEquals("2025-03-05", RosDate.isoDate("2025-03-05"))
        // The router writes days 1 to 9 zero-padded in the slash form.
        val march5 = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse("2025-03-05")!!
        assertTrue(RosDate.isToday("mar/05/2025", march5))
        assertFalse(RosDate.isToday("mar/06/2025", march5))
    }

    @Test
    fun uptimeWithAClockPart() {
        assertEquals(95_400L, Formatters.intervalToSeconds(Formatters.secondsToInterval(95_400)))
        assertEquals(90L, Formatters.intervalToSeconds("00:01:30"))
        assertEquals(187_985L, Formatters.intervalToSeconds("2d4h13m5s"))
    }

    @Test
    fun routerVersions() {
        val v = RosVersion.parse("7.16.2 (stable)")
        assertTrue(v.isV7)
        assertEquals("7.16.2", v.number)
        assertEquals("stable", v.channel)
        assertTrue(RosVersion.isV6("6.49.10"))
        assertFalse(RosVersion.parse("unknown").isKnown)
    }
}

package com.welnonex.mobile.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Parser batch voucher dari field MikroTik `comment`. Dipakai untuk grouping &
 * tampilan riil — komentar bisa format baru (`up-dd/mm/yyyy : label`) atau
 * legacy (`vc-y-m.q.yy-ucapan`), bahkan sisa `data_entry`/expiry. Parse
 * defensif: tak pernah mengandalkan pola tunggal.
 */
data class VoucherBatch(
    val raw: String,        // komentar asli (kunci grouping)
    val date: String,        // dd/MM/yyyy, "" kalau tak ada
    val label: String,       // teks setelah pemisah, bisa ucapan terima-kasih/profil/nama
    val mode: String,        // "vc"|"up", "" kalau named/expired/empty
) {
    /** Punya mode dan tanggal = batch teridentifikasi. */
    val isBatch: Boolean get() = mode.isNotBlank() && date.isNotBlank()

    /** Kunci urut naik/turun: dd/MM/yyyy → yyyymmdd. Kosong kalau tak bertanggal. */
    val sortKey: String
        get() = if (date.length == 10)
            /**
             * Reorders dd/MM/yyyy into yyyyMMdd so that string order matches date order:
             * "05/01/2026" gives "20260105".
             */
            date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2) else ""

    /** Tampilan riil: "dd/MM/yyyy · label" — tanpa prefix up/vc. */
    val display: String
        get() = when {
            date.isNotBlank() && label.isNotBlank() -> "$date · $label"
            date.isNotBlank() -> date
            raw.isBlank() -> "(tanpa batch)"
            else -> raw
        }

    /** Prefill profil buat generate batch berikutnya (ekstrak dari "Profil - ucapan"). */
    val profileHint: String get() = label.substringBefore(" - ").trim()

    companion object {
        const val MODE_VC = "vc"
        const val MODE_UP = "up"

        private val NEW_RE = Regex("""^([A-Za-z]{2})-(\d{2}/\d{2}/\d{4})(?:\s*:\s*(.*))?$""")
        private val LEGACY_RE = Regex("""^([A-Za-z]{2,3})-(\d{1,4})-([0-9]{1,2})\.([0-9]{1,2})\.([0-9]{2,4})-(.*)$""")
        // expired / data_entry — bukan batch voucher
        private val EXPIRY_RE = Regex("""^[A-Za-z]{3}/\d{1,2}/\d{4}.*$""")
        private val EXPIRY_DMY_RE = Regex("""^\d{2}/\d{2}/\d{4}\s.*$""")
        private val EXPIRY_ISO_RE = Regex("""^\d{4}-\d{2}-\d{2}.*$""")

        /** Komentar batch baru — "up-05/01/2026" atau "up-05/01/2026 : Layanan Jakarta - Terima kasih...". */
        fun build(mode: String, label: String, date: Date = Date()): String {
            // Any mode other than "vc", ignoring case, is written as "up".
            val m = if (mode.equals(MODE_VC, true)) MODE_VC else MODE_UP
            val d = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date)
            // Runs of whitespace inside the label collapse to one space, so equal labels give the
            // same raw key.
            val l = label.trim().replace(Regex("\\s+"), " ")
            return if (l.isBlank()) "$m-$d" else "$m-$d : $l"
        }

        /** Label utk VoucherBatch.label: gabungan profil + komentar yang tidak kosong. */
        fun label(profile: String, comment: String = ""): String =
            listOf(profile.trim(), comment.trim()).filter { it.isNotBlank() }.joinToString(" - ")

        fun parse(comment: String): VoucherBatch {
            val c = comment.trim()
            if (c.isEmpty()) return VoucherBatch("", "", "", "")

            // The new format is tried first, so "up-05/01/2026" never reaches the legacy pattern.
            NEW_RE.find(c)?.let { m ->
                val mode = m.groupValues[1].lowercase(Locale.US)
                val date = m.groupValues[2]
                // Group 3 is optional; when there is no ": label" part it is empty, and the label
                // becomes "".
                val label = m.groupValues.getOrNull(3)?.trim().orEmpty()
                return VoucherBatch(c, date, label, mode)
            }

            LEGACY_RE.find(c)?.let { m ->
                val mode = m.groupValues[1].lowercase(Locale.US)
                var a = m.groupValues[3].toIntOrNull()
                var b = m.groupValues[4].toIntOrNull()
                val yRaw = m.groupValues[5]
                val label = m.groupValues.getOrNull(6)?.trim().orEmpty()
                if (a != null && b != null) {
                    // yy swap: angka > 12 pasti hari → (day, month)
                    if (a > 12 && b <= 12) { val t = a; a = b; b = t }
                    // A two-digit year gets the "20" prefix, so "26" becomes "2026"; a three- or
                    // four-digit year is kept as written.
                    val year = if (yRaw.length == 2) "20$yRaw" else yRaw
                    // Anything out of range falls through to the expiry and plain-comment checks,
                    // with no exception.
                    if (a in 1..12 && b in 1..31) {
                        // After the swap a is the month and b the day, so the output is day first:
                        // a=3, b=25, year "2026" gives "25/03/2026".
                        val date = String.format(Locale.US, "%02d/%02d/%s", b, a, year)
                        return VoucherBatch(c, date, label, mode)
                    }
                }
            }

            // expired / data_entry → bukan batch voucher → non-batch, tampil raw
            if (EXPIRY_RE.matches(c) || EXPIRY_DMY_RE.matches(c) || EXPIRY_ISO_RE.matches(c)) {
                return VoucherBatch(c, "", "", "")
            }

            // Komentar lain — bukan batch tapi punya label biar bisa di-grup
            return VoucherBatch(c, "", c, "")
        }

        /** key grouping: yg teridentifikasi batch → raw; selain itu "" (non-batch). */
        fun groupKey(comment: String): String {
            val b = parse(comment)
            // Every non-batch comment shares the key "", so they form a single group.
            return if (b.isBatch) b.raw else ""
        }

        fun batchDay(comment: String): String {
            val d = parse(comment).date
            // Takes the two-digit day from dd/MM/yyyy, or "" when there is no date.
            return if (d.length == 10) d.substring(0, 2) else ""
        }

        /** Batch non-kosong terurut terbaru→terlama (tanggal desc, lalu raw desc). */
        fun sortedDistinct(comments: List<String>): List<VoucherBatch> =
            comments.map { parse(it) }
                .filter { it.isBatch }
                .distinctBy { it.raw }
                .sortedWith(compareByDescending<VoucherBatch> { it.sortKey }.thenByDescending { it.raw })
    }
}

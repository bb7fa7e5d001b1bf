package com.welnonex.mobile.util

/**
 * Kalkulasi murni untuk layout cetak voucher A4 landscape 7x7.
 *
 * Satuan: point PDF (1 pt = 1/72 inci). A4 landscape = 842 x 595 pt.
 */
object VoucherA4Layout {

    // --- Halaman & grid ---
    const val PAGE_WIDTH: Float = 842f
    const val PAGE_HEIGHT: Float = 595f

    /** Margin luar halaman (~4 mm). */
    const val MARGIN: Float = 11.34f

    /** Grid 7 kolom x 7 baris = 49 voucher per lembar. */
    const val COLS: Int = 7
    const val ROWS: Int = 7
    const val PER_SHEET: Int = COLS * ROWS

    fun sheetCount(count: Int): Int {
        if (count <= 0) return 0
        // Ceiling division: 50 vouchers give (50 + 48) / 49 = 2 sheets, while 49 give exactly 1.
        return (count + PER_SHEET - 1) / PER_SHEET
    }

    data class Cell(val x: Float, val y: Float, val width: Float, val height: Float) {
        val centerX: Float get() = x + width / 2f
    }

    /**
     * Kotak tiap voucher.
     * Grid dihitung dari kiri-atas: indeks 0 di kiri-atas, Y bertambah ke bawah.
     * [index] linier (0..48), baris = index / COLS dihitung dari atas.
     */
    fun cellRect(
        index: Int,
        pageWidth: Float = PAGE_WIDTH,
        pageHeight: Float = PAGE_HEIGHT,
        margin: Float = MARGIN,
    ): Cell {
        // A negative index is clamped to 0 and lands in the top-left cell.
        val safe = if (index < 0) 0 else index
        val col = safe % COLS
        // The row wraps with % ROWS, so index 49 maps back to the top-left cell of the next sheet.
        val row = (safe / COLS) % ROWS
        // Worked example: (842 - 2 * 11.34) / 7 = 117.04 pt wide and (595 - 2 * 11.34) / 7 = 81.76
        // pt tall per cell.
        val cellWidth = (pageWidth - margin * 2) / COLS
        val cellHeight = (pageHeight - margin * 2) / ROWS
        val x = margin + col * cellWidth
        val y = margin + row * cellHeight
        return Cell(x, y, cellWidth, cellHeight)
    }

    /** Apakah kolom [index] masih punya pembatas vertikal di sisi kanan (bukan tepi tabel). */
    fun hasRightGuide(index: Int): Boolean = (index % COLS) != COLS - 1

    /** Apakah baris [index] masih punya pembatas horizontal di bawah (bukan tepi tabel). */
    fun hasBottomGuide(index: Int): Boolean = ((index / COLS) % ROWS) != ROWS - 1

    // --- Isi voucher ---

    const val LABEL_KODE = "Kode Voucher"

    /**
     * A number of 0 or below means the voucher has not been numbered yet, so no "[n]" tag is
     * shown.
     */
    fun headerFor(v: VoucherPrintData): String =
        if (v.number > 0) "${headerBase(v)} [${v.number}]" else headerBase(v)

    fun headerBase(v: VoucherPrintData): String = when {
        v.hotspotName.isNotBlank() -> v.hotspotName.trim()
        v.dnsName.isNotBlank() -> v.dnsName.trim()
        else -> "VOUCHER"
    }

    /**
     * Tag nomor urut voucher, kosong bila belum bernomor.
     * Contoh: "[3]"
     */
    fun batchTag(v: VoucherPrintData): String = if (v.number > 0) "[${v.number}]" else ""

    /** Beri nomor urut 1..n ke daftar voucher. */
    fun numbered(list: List<VoucherPrintData>): List<VoucherPrintData> =
        list.mapIndexed { i, v -> v.copy(number = i + 1) }

    /**
     * When the password is blank or equals the username, only one code is printed under the "Kode
     * Voucher" label; otherwise User and Pass are printed as a pair.
     */
    fun isSingleCode(v: VoucherPrintData): Boolean = v.password.isBlank() || v.username == v.password

    data class Line(
        val text: String,
        val size: Float,
        val bold: Boolean = false,
        val mono: Boolean = false,
        val gapBefore: Float = 0f,
        /** Teks diberi kotak dengan padding di sekelilingnya. */
        val boxed: Boolean = false,
        /** Garis tipis pemisah. */
        val rule: Boolean = false,
    ) {
        /**
         * Worked example: the 16 pt code gives 20 pt of line height, and boxed it becomes 20 + 2 *
         * 1.8 = 23.6 pt.
         */
        val height: Float get() = size * LINE_FACTOR

        /** Tinggi kotak (teks + padding) bila [boxed], selain itu sama dgn [height]. */
        val boxHeight: Float get() = if (boxed) height + BOX_PAD_Y * 2f else height
    }

    private const val LINE_FACTOR = 1.25f

    /** Ukuran teks (pt). */
    const val SIZE_HEADER = 9.5f
    const val SIZE_CODE = 16.0f
    const val SIZE_LABEL = 8.0f
    const val SIZE_META = 7.5f
    const val SIZE_CODE_PAIR = 11.5f
    const val SIZE_RULE = 0.8f
    const val SIZE_MIN = 5.0f

    /** Padding kotak di sekitar teks boxed (kiri/kanan). */
    const val BOX_PAD_X = 4.5f
    const val BOX_PAD_Y = 1.8f

    const val GAP_AFTER_HEADER = 7f
    const val GAP_BEFORE_RULE = 4.5f
    const val GAP_BETWEEN_BOX = 2.5f
    const val GAP_BEFORE_META = 5f

    /** Inset garis header dari tepi sel. */
    const val RULE_INSET = 12f

    fun metaLine(v: VoucherPrintData): String {
        val parts = ArrayList<String>()
        // "0" is treated as unset, the same as blank.
        if (v.validity.isNotBlank() && v.validity != "0") parts.add(v.validity)
        // A time limit equal to the validity is skipped so the same value is not printed twice.
        if (v.timeLimit.isNotBlank() && v.timeLimit != "0" && v.timeLimit != v.validity) {
            parts.add(v.timeLimit)
        }
        // A non-numeric or empty data limit counts as 0 and is left out of the line.
        val quota = v.dataLimit.toLongOrNull() ?: 0L
        if (quota > 0L) parts.add(Formatters.formatBytes(quota))
        if (v.price.isNotBlank() && v.price != "0") {
            parts.add(Formatters.formatMoney(v.price, v.currency))
        }
        return parts.joinToString(" ")
    }

    fun linesFor(v: VoucherPrintData): List<Line> {
        val lines = ArrayList<Line>()
        lines.add(Line(headerFor(v), SIZE_HEADER, bold = true, gapBefore = 0f))
        // The rule line has empty text, and its 0.8 pt size only sets its height in the block.
        lines.add(Line("", SIZE_RULE, gapBefore = GAP_BEFORE_RULE, rule = true))

        val meta = metaLine(v)
        if (isSingleCode(v)) {
            lines.add(Line(LABEL_KODE, SIZE_LABEL, gapBefore = GAP_AFTER_HEADER))
            lines.add(
                Line(
                    v.username,
                    SIZE_CODE,
                    bold = true,
                    mono = true,
                    boxed = true,
                    gapBefore = GAP_BETWEEN_BOX,
                ),
            )
            if (meta.isNotBlank()) {
                lines.add(Line(meta, SIZE_META, gapBefore = GAP_BEFORE_META, boxed = true))
            }
        } else {
            lines.add(
                Line(
                    "User: ${v.username}",
                    SIZE_CODE_PAIR,
                    bold = true,
                    mono = true,
                    boxed = true,
                    gapBefore = GAP_AFTER_HEADER,
                ),
            )
            lines.add(
                Line(
                    "Pass: ${v.password}",
                    SIZE_CODE_PAIR,
                    bold = true,
                    mono = true,
                    boxed = true,
                    gapBefore = GAP_BETWEEN_BOX,
                ),
            )
            if (meta.isNotBlank()) {
                lines.add(Line(meta, SIZE_META, gapBefore = GAP_BEFORE_META, boxed = true))
            }
        }
        return lines
    }

    /**
     * This is the same sum baselineFor walks through, so the centring stays consistent with the
     * cursor steps.
     */
    fun blockHeight(lines: List<Line>): Float =
        lines.sumOf { it.gapBefore.toDouble() + it.boxHeight }.toFloat()

    /**
     * Peletakan vertikal terpusat dalam sel. Tiap baris dipasangkan dengan posisi
     * garis dasarnya (gapBefore sudah ditambahkan, padding kotak tidak ikut).
     */
    fun baselineFor(lines: List<Line>, cell: Cell): List<Pair<Line, Float>> {
        val total = blockHeight(lines)
        val free = cell.height - total
        // Half the free space goes above the block to centre it; if the lines are taller than the
        // cell, free is negative and the block starts above cell.y.
        val start = cell.y + free / 2f
        var cursor = start
        return lines.map { line ->
            cursor += line.gapBefore
            // The baseline sits 0.78 of the line height below the line top, so a boxed line's text
            // lands inside its box without adding BOX_PAD_Y; the padding only pushes the cursor
            // for the next line.
            val bl = line.height * 0.78f + cursor
            cursor += line.boxHeight
            line to bl
        }
    }
}

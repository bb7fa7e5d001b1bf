/*
 * Renders voucher print data into PDF files under the app cache's "vouchers" folder and builds
 * intents to view or share them. createSingle draws one card on a 320×470 page through
 * drawVoucher. createBatch cuts the list into sheet-sized chunks, one 842×595 page each, and
 * drawSheet lays each chunk out with drawCell. Cell rectangles, text lines, baselines, header and
 * meta text all come from VoucherA4Layout, so both outputs share its wording. The returned File is
 * meant for openIntent or shareIntent, which both resolve it through the same FileProvider
 * authority.
 */
package com.welnonex.mobile.util

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Render kartu voucher ke PDF.
 * - [createSingle]: satu kartu portrait 320 × 470.
 * - [createBatch]: cetak A4 landscape, 49 voucher per halaman.
 *   Header tiap kartu diisi dari [VoucherA4Layout.headerFor].
 */
object VoucherPdf {

    private const val PAGE_WIDTH = 320
    private const val PAGE_HEIGHT = 470

    /**
     * mkdirs runs on every call and its result is ignored, so an existing folder is simply reused.
     */
    private fun dir(context: Context): File =
        File(context.cacheDir, "vouchers").apply { mkdirs() }

    fun createSingle(context: Context, v: VoucherPrintData): File {
        val doc = PdfDocument()
        // The single card is always page number 1 of a one-page document.
        val page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create())
        drawVoucher(page.canvas, v)
        doc.finishPage(page)
        // The millisecond timestamp keeps successive files apart; nothing in this object deletes
        // them, so they stay in the cache until it is cleared.
        val file = File(dir(context), "voucher-${System.currentTimeMillis()}.pdf")
        // The document is closed after writeTo, also when the write throws.
        try { FileOutputStream(file).use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    /** Batch cetak: 49 voucher per halaman A4 landscape. */
    fun createBatch(context: Context, vouchers: List<VoucherPrintData>): File {
        val doc = PdfDocument()
        val sheets = VoucherA4Layout.sheetCount(vouchers.size)
        for (sheet in 0 until sheets) {
            // 842×595 is A4 landscape in PDF points; page numbers start at 1, hence sheet + 1.
            val page = doc.startPage(
                PdfDocument.PageInfo.Builder(842, 595, sheet + 1).create()
            )
            // Each page takes the next PER_SHEET (49) items, so sheet 1 holds items 49..97: the same
            // size that VoucherA4Layout uses for sheetCount and cellRect.
            val chunk = vouchers.drop(sheet * VoucherA4Layout.PER_SHEET).take(VoucherA4Layout.PER_SHEET)
            drawSheet(page.canvas, chunk)
            doc.finishPage(page)
        }
        // Kalau daftar kosong, tetap keluarkan 1 halaman kosong agar file valid.
        if (sheets == 0) {
            val page = doc.startPage(
                PdfDocument.PageInfo.Builder(842, 595, 1).create()
            )
            // An empty chunk still gets the white fill from drawSheet but draws no guides or
            // cells.
            drawSheet(page.canvas, emptyList())
            doc.finishPage(page)
        }
        val file = File(dir(context), "voucher-a4-${System.currentTimeMillis()}.pdf")
        try { FileOutputStream(file).use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    private fun drawSheet(canvas: Canvas, chunk: List<VoucherPrintData>) {
        // The white background is painted before any guide or text, so later drawing sits on top
        // of it.
        canvas.drawColor(Color.WHITE)
        val guide = Paint().apply {
            color = Color.parseColor("#9AA0AA")
            strokeWidth = 0.5f
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(2.5f, 2.5f), 0f)
            isAntiAlias = true
        }
        chunk.forEachIndexed { i, v ->
            val cell = VoucherA4Layout.cellRect(i)
            // Guides are drawn only where the layout reports one for that index, and before the
            // cell's text, so text overlaps a guide line rather than being hidden by it.
            if (VoucherA4Layout.hasRightGuide(i)) {
                canvas.drawLine(cell.x + cell.width, cell.y, cell.x + cell.width, cell.y + cell.height, guide)
            }
            if (VoucherA4Layout.hasBottomGuide(i)) {
                canvas.drawLine(cell.x, cell.y + cell.height, cell.x + cell.width, cell.y + cell.height, guide)
            }
            drawCell(canvas, cell, v)
        }
    }

    // ---- Grid A4: satu sel per voucher -------

    private fun drawCell(canvas: Canvas, cell: VoucherA4Layout.Cell, v: VoucherPrintData) {
        val text = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        val box = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 0.7f
        }
        val rule = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 0.9f
        }
        // The 8-point margin limits both plain text and the code box; for example, a 100-wide cell
        // allows 92.
        val maxTextW = cell.width - 8f
        // Size, color and typeface are set again for every line because fittedText may have shrunk
        // the shared paint while drawing the previous line.
        VoucherA4Layout.baselineFor(VoucherA4Layout.linesFor(v), cell).forEach { (line, baseline) ->
            text.textSize = line.size
            // Baris sangat kecil → warna lebih muted agar tetap terbaca tapi tak mendominasi.
            text.color = if (line.size <= 8f) 0xFF444444.toInt() else Color.BLACK
            text.typeface = when {
                line.mono && line.bold -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                line.mono              -> Typeface.MONOSPACE
                line.bold              -> Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
                else                   -> Typeface.DEFAULT
            }
            if (line.rule) {
                // A rule line is drawn halfway up its own line height above the baseline, spanning
                // the cell minus RULE_INSET on each side.
                val y = baseline - line.height * 0.5f
                canvas.drawLine(cell.x + VoucherA4Layout.RULE_INSET, y, cell.x + cell.width - VoucherA4Layout.RULE_INSET, y, rule)
            } else if (line.boxed) {
                // Kode voucher: pakai ukuran otomatis agar tidak melebar ke sel sebelah.
                val measured = fittedText(line.text, maxTextW, text)
                // Box width is the fitted text plus 9 points, capped at maxTextW; text measuring
                // 60 gives a 69-wide box centered on the cell.
                val textW = min(text.measureText(measured) + 9f, maxTextW)
                // With line height 10 and baseline 50, the box top is 50 - 7.8 - 1.8 = 40.4 and
                // its bottom adds boxHeight.
                val boxTop = baseline - line.height * 0.78f - 1.8f
                val boxBottom = boxTop + line.boxHeight
                canvas.drawRect(
                    cell.centerX - textW / 2f,
                    boxTop,
                    cell.centerX + textW / 2f,
                    boxBottom,
                    box
                )
                canvas.drawText(measured, cell.centerX, baseline, text)
            } else {
                drawFitted(canvas, line.text, cell.centerX, baseline, maxTextW, text)
            }
        }
    }

    /** Kecilkan font sampai muat maxWidth (minimum 5), lalu potong dengan elipsis bila masih melebihi. */
    private fun fittedText(text: String, maxWidth: Float, paint: Paint): String {
        // Empty text returns at once, and drawFitted then draws nothing.
        if (text.isEmpty()) return text
        if (paint.measureText(text) > maxWidth) {
            var sz = paint.textSize
            // The font shrinks in 0.25 steps, so going from 10 to 9 takes four passes. The
            // caller's paint keeps the reduced size afterwards.
            while (sz > VoucherA4Layout.SIZE_MIN && paint.measureText(text) > maxWidth) {
                sz -= 0.25f
                paint.textSize = sz
            }
        }
        return if (paint.measureText(text) <= maxWidth) text
        else {
            var s = text
            // Characters are dropped one at a time, but at least one is kept, so the result can
            // still be wider than maxWidth.
            while (s.length > 1 && paint.measureText(s + "…") > maxWidth) {
                s = s.dropLast(1)
            }
            "$s…"
        }
    }

    /** Gambar teks; kalau melebihi [maxWidth], kecilkan font lalu potong dengan elipsis. */
    private fun drawFitted(
        canvas: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        maxWidth: Float,
        paint: Paint
    ) {
        val out = fittedText(text, maxWidth, paint)
        if (out.isEmpty()) return
        canvas.drawText(out, x, baseline, paint)
    }

    private fun drawVoucher(canvas: Canvas, v: VoucherPrintData) {
        val title = Paint().apply {
            color = Color.BLACK; textSize = 20f; typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        val label = Paint().apply {
            color = Color.DKGRAY; textSize = 12f; textAlign = Paint.Align.CENTER
        }
        val small = Paint().apply {
            color = Color.DKGRAY; textSize = 10f; textAlign = Paint.Align.CENTER
        }
        val box = Paint().apply {
            color = Color.BLACK; isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = 1.4f
        }
        val mono = Paint().apply {
            color = Color.BLACK; textSize = 22f; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        val meta = Paint().apply {
            color = Color.BLACK; textSize = 12f; typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }

        // Horizontal center of the 320-wide page, 160.
        val cx = PAGE_WIDTH / 2f
        // Baselines start at 42. The divider then lands at 68, the code label at 94, and the code
        // boxes begin below 104.
        var y = 42f

        // Header dari VoucherA4Layout.headerFor (sama dgn grid A4).
        canvas.drawText(VoucherA4Layout.headerFor(v), cx, y, title)
        y += 26f
        canvas.drawLine(20f, y, PAGE_WIDTH - 20f, y, box)
        y += 26f

        canvas.drawText(VoucherA4Layout.LABEL_KODE, cx, y, label)
        y += 10f

        // Kode voucher dalam box; mengembalikan posisi y berikutnya.
        fun drawCodeBox(text: String, p: Paint, padX: Float, padY: Float): Float {
            val w = min(p.measureText(text) + padX * 2f, PAGE_WIDTH - 40f)
            val top = y + padY
            // Box height is 1.3× the text size plus padding above and below. With size 22 and padY
            // 10 that is 28.6 + 20, and the baseline sits 10 + 23.1 below the top.
            val bottom = top + p.textSize * 1.3f + padY * 2f
            canvas.drawRect(cx - w / 2f, top, cx + w / 2f, bottom, box)
            canvas.drawText(text, cx, top + padY + p.textSize * 1.05f, p)
            return bottom + 12f
        }

        // isSingleCode selects one username box with larger padding; otherwise separate User and
        // Pass boxes are stacked.
        y = if (VoucherA4Layout.isSingleCode(v)) {
            drawCodeBox(v.username, mono, 16f, 10f)
        } else {
            val afterUser = drawCodeBox("User: ${v.username}", mono, 14f, 8f)
            y = afterUser
            drawCodeBox("Pass: ${v.password}", mono, 14f, 8f)
        }

        // Baris info (metaLine) dalam box bila tidak kosong.
        val metaLine = VoucherA4Layout.metaLine(v)
        if (metaLine.isNotBlank()) {
            val maxW = PAGE_WIDTH - 40f
            val w = min(meta.measureText(metaLine) + 20f, maxW)
            val top = y
            // The meta box is a fixed 26 tall with its baseline 17.5 below the top. y then
            // advances 40, leaving 14 points below the box.
            val bottom = y + 26f
            canvas.drawRect(cx - w / 2f, top, cx + w / 2f, bottom, box)
            canvas.drawText(metaLine, cx, top + 17.5f, meta)
            y += 40f
        }

        y += 6f
        // The timestamp is the render time, not a voucher field; Locale.US fixes the digits and
        // format regardless of device locale.
        canvas.drawText(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date()), cx, y, small)
        y += 15f
        // The login line appears only when dnsName has non-blank text.
        if (v.dnsName.isNotBlank()) { canvas.drawText("Login: http://${v.dnsName}", cx, y, small); y += 15f }
    }

    fun openIntent(context: Context, file: File): Intent {
        // getUriForFile needs a provider declared with this exact authority whose paths include
        // the cache "vouchers" folder; otherwise it throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun shareIntent(context: Context, file: File): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            // The file is passed as an EXTRA_STREAM content URI rather than as the intent's data,
            // as ACTION_SEND expects.
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}

/*
 * Draws a sales receipt onto a white bitmap 576 dots wide, laying it out in a 270-unit space that
 * the canvas scale maps onto the dots. render reads the company and sale JSON and moves one
 * running y cursor down the page through logo, header, metadata rows, item table, totals, payment
 * rows and footer. Each helper draws at the current y, and the caller adds a fixed row height
 * afterward. Text is placed by its top edge rather than its baseline, and item names wrap through
 * StaticLayout. At the end the bitmap is cropped to the height actually used, which is capped at
 * MAX_HEIGHT.
 */
package com.example.fiscalstok

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import java.util.Locale
import org.json.JSONObject

/**
 * Qəbzi 576 nöqtə enində BİTMAP kimi çək (Canvas). Ölçülər 270 vahidlik enə görə
 * verilir və SCALE ilə nöqtələrə çevrilir.
 */
object ReceiptRenderer {
    private const val W = 270f
    /**
     * Roughly 2.133 dots per unit, so the 270-unit width fills exactly 576 dots.
     */
    private const val SCALE = 576f / W
    private const val DOTS = 576
    /**
     * Height in dots of the scratch bitmap; anything drawn below it is cut off.
     */
    private const val MAX_HEIGHT = 6000

    private const val ALIGN_L = 0
    private const val ALIGN_C = 1
    private const val ALIGN_R = 2

    fun render(company: JSONObject, sale: JSONObject, logo: Bitmap?, qr: Bitmap?): Bitmap {
        // The final height is unknown until drawing ends, so the full maximum is allocated first:
        // 576 × 6000 × 4 bytes, about 13.8 MB.
        val bmp = Bitmap.createBitmap(DOTS, MAX_HEIGHT, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        // From here on every coordinate and text size is in units, not dots.
        c.scale(SCALE, SCALE)
        var y = 4f

        val titlePaint = p(11f)
        val boldPaint = p(10f)
        val smallPaint = p(8f)
        val totalPaint = p(12f)

        // LOGO
        if (logo != null && logo.width > 0 && logo.height > 0) {
            val maxW = 250f
            val maxH = 70f
            // Fits the logo inside 250 × 70 while keeping its aspect ratio; a 500 × 100 logo gets
            // min(0.5, 0.7) = 0.5 and becomes 250 × 50.
            val s = min(maxW / logo.width, maxH / logo.height)
            val w = logo.width * s; val h = logo.height * s
            val x = (W - w) / 2f
            c.drawBitmap(logo, null, RectF(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
            y += h + 6f
        }

        line(c, 0f, y, W, 1.4f); y += 6f

        val cname = company.optString("name").ifBlank { "FiscalSTOK" }
        drawText(c, cname, titlePaint, 0f, y, W, ALIGN_C); y += 18f
        val phone = company.optString("phone")
        if (phone.isNotBlank()) { drawText(c, "Tel: $phone", smallPaint, 0f, y, W, ALIGN_C); y += 13f }
        val addr = company.optString("address")
        if (addr.isNotBlank()) { drawText(c, addr, smallPaint, 0f, y, W, ALIGN_C); y += 13f }

        y += 3f; dashed(c, 0f, y, W); y += 6f
        // With labelW 82 this gives sepX 80, valX 90 and valW 180, so every value column starts at
        // the same x.
        val labelW = 82f; val sepX = labelW - 2f; val valX = sepX + 10f; val valW = W - valX
        // Local function that reads and advances the outer y, so rows stack in the order they are
        // called.
        fun metaRow(label: String, value: String) {
            drawText(c, label, boldPaint, 0f, y, labelW, ALIGN_L)
            drawText(c, ":", boldPaint, sepX, y, 8f, ALIGN_L)
            drawText(c, value, boldPaint, valX, y, valW, ALIGN_L); y += 18f
        }
        metaRow("Tarix", formatDate(sale.optString("created_at")))
        metaRow("Qaimə No", sale.optString("id"))
        val mus = sale.optString("musteri"); if (mus.isNotBlank()) metaRow("Müştəri", mus)

        dashed(c, 0f, y, W); y += 6f
        // The four column widths 140 + 42 + 50 + 38 add up to the full 270.
        val cMeh = 0f; val wMeh = 140f
        val cSay = 140f; val wSay = 42f
        val cQ = 182f; val wQ = 50f
        val cC = 232f; val wC = 38f

        drawText(c, "Məhsul", boldPaint, cMeh, y, wMeh, ALIGN_L)
        drawText(c, "Say", boldPaint, cSay, y, wSay, ALIGN_R)
        drawText(c, "Qiymət", boldPaint, cQ, y, wQ, ALIGN_R)
        drawText(c, "Cəmi", boldPaint, cC, y, wC, ALIGN_R)
        y += 16f
        line(c, 0f, y, W, 1.4f); y += 4f

        val items = sale.optJSONArray("items")
        if (items != null) for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            val nm = it.optString("name")
            val unit = it.optString("unit")
            val q = it.optDouble("qty", 0.0)
            // Weighed items show three decimals, so 1.5 becomes "1.500kq"; any other unit is
            // rounded to whole pieces, so 2.6 becomes "3əd".
            val qtyStr = if (unit == "kg") "${q.format(3)}kq" else "${q.roundToInt()}əd"
            val layout = layout(nm, boldPaint, wMeh.toInt())
            // A row is at least 14 units tall and grows when the name wraps onto more lines.
            val rowH = max(14f, layout.height.toFloat())
            // StaticLayout draws at the origin, so the canvas is shifted to the cell and then
            // restored before the other columns are drawn.
            c.save(); c.translate(cMeh, y); layout.draw(c); c.restore()
            drawText(c, qtyStr, boldPaint, cSay, y, wSay, ALIGN_R)
            drawText(c, it.optDouble("price", 0.0).format(2), boldPaint, cQ, y, wQ, ALIGN_R)
            drawText(c, it.optDouble("subtotal", 0.0).format(2), boldPaint, cC, y, wC, ALIGN_R)
            y += rowH + 2f
            val sn = it.optString("serial_no")
            if (sn.isNotBlank()) {
                drawText(c, "SN: $sn", smallPaint, cMeh + 8f, y, W - 8f, ALIGN_L)
                y += 12f
            }
        }

        y += 4f; dashed(c, 0f, y, W); y += 6f
        val totalAfter = sale.optDouble("total", 0.0)
        val disc = sale.optDouble("discount", 0.0)
        // The discount is read as a percentage; the breakdown is printed only for values strictly
        // between 0 and 100.
        if (disc > 0 && disc < 100) {
            // Recovers the pre-discount amount from the discounted total. For example, total 90
            // with 10% discount gives 90 / 0.9 = 100 and a saving of 10. A 100% discount leaves
            // nothing to recover it from, so only the total is printed.
            val before = totalAfter / (1.0 - disc / 100.0)
            val grey = Color.rgb(100, 100, 100)
            val discGreen = Color.rgb(30, 140, 60)

            drawText(c, "Ara cəm:", boldPaint, 0f, y, 200f, ALIGN_R, color = grey)
            drawText(c, "${before.format(2)} ₼", boldPaint, 200f, y, 70f, ALIGN_R, color = grey)
            y += 16f
            val saving = before - totalAfter
            drawText(c, "Endirim (${disc.format(0)}%):", boldPaint, 0f, y, 200f, ALIGN_R, color = discGreen)
            drawText(c, "−${saving.format(2)} ₼", boldPaint, 200f, y, 70f, ALIGN_R, color = discGreen)
            y += 18f
        }
        drawText(c, "CƏMİ:", totalPaint, 0f, y, 200f, ALIGN_R)
        drawText(c, "${totalAfter.format(2)} ₼", totalPaint, 200f, y, 70f, ALIGN_R); y += 22f
        dashed(c, 0f, y, W); y += 6f

        // When no method is given, the value "neqd" falls through to the cash branch below.
        val pm = sale.optString("payment_method", "neqd")
        // optDecimal returns null for missing or JSON-null keys, so the cash and card branches can
        // fall back to the total instead of printing 0.
        val pNeqd = optDecimal(sale, "payment_neqd")
        val pKart = optDecimal(sale, "payment_kart")
        val pChg = optDecimal(sale, "payment_change")
        val orangeDebtColor = Color.rgb(200, 100, 0)
        val grayColor = Color.rgb(120, 120, 120)
        fun payRow(label: String, value: Double, color: Int = Color.BLACK) {
            drawText(c, label, boldPaint, 0f, y, 200f, ALIGN_L, color = color)
            drawText(c, "${value.format(2)} ₼", boldPaint, W - 70f, y, 70f, ALIGN_R, color = color)
            y += 16f
        }
        when (pm) {
            "bolun" -> {
                payRow("Nagd:", pNeqd ?: 0.0)
                payRow("Kart/POS:", pKart ?: 0.0)
                // The !! runs only after the comparison has shown pChg is non-null and positive.
                if ((pChg ?: 0.0) > 0.0) payRow("Ustu:", pChg!!, grayColor)
            }
            "kart" -> { payRow("Kart/POS:", pKart ?: totalAfter) }
            "borc" -> { payRow("Borc:", totalAfter, orangeDebtColor) }
            else -> { payRow("Nagd:", pNeqd ?: totalAfter); if ((pChg ?: 0.0) > 0.0) payRow("Ustu:", pChg!!, grayColor) }
        }
        line(c, 0f, y, W, 1.4f); y += 12f

        val thanks = p(14f, italic = true)
        drawText(c, "Təşəkkür edirik!", thanks, 0f, y, W, ALIGN_C); y += 30f

        val banner = company.optJSONObject("invoiceBanner")
        val bannerOn = banner != null && banner.optBoolean("enabled", false)
        if (bannerOn) {
            // banner is non-null here because bannerOn is true only when it exists.
            y = drawBanner(c, banner!!, qr, 0f, y)
        } else {
            val brandPaint = p(14f); val tagPaint = p(7f); val sitePaint = p(9f)
            drawText(c, "FISCAL", brandPaint, 0f, y, W, ALIGN_C); y += 17f
            drawText(c, "proqram təminatı", tagPaint, 0f, y, W, ALIGN_C); y += 11f
            drawText(c, "www.vendor.example", sitePaint, 0f, y, W, ALIGN_C); y += 14f
        }

        y += 8f
        // Converts units back to dots, so y = 500 gives 1067 rows; the result is kept within
        // 1..MAX_HEIGHT.
        val finalH = ((y * SCALE).roundToInt()).coerceIn(1, MAX_HEIGHT)
        val out = Bitmap.createBitmap(bmp, 0, 0, DOTS, finalH)
        // The scratch bitmap is recycled only when createBitmap returned a separate bitmap, so the
        // returned one is never recycled.
        if (out != bmp) bmp.recycle()
        return out
    }

    /**
     * Draws the configurable footer at startY and returns the y below it, which render takes as
     * its new cursor.
     */
    private fun drawBanner(c: Canvas, b: JSONObject, qr: Bitmap?, left: Float, startY: Float): Float {
        var y = startY
        // Uses the configured size when it is positive, otherwise def, then multiplies by cap,
        // rounds, and never goes below 8. A missing brandSize gives 14 × 0.8 = 11.2, so 11; a
        // phoneSize of 20 gives 14.4, so 14; a size of 5 gives 4, which is raised to 8.
        fun bs(key: String, def: Int, cap: Double): Float =
            maxOf(8, ((b.optInt(key).let { if (it > 0) it else def } * cap).roundToInt())).toFloat()
        // Blank lines take no vertical space; drawn lines move y down by their size plus 4.
        fun row(text: String, size: Float, bold: Boolean = false) {
            if (text.isBlank()) return
            drawText(c, text, p(size, bold), left, y, W, ALIGN_C)
            y += size + 4f
        }
        run {
            val brand = b.optString("brand")
            if (brand.isNotBlank()) { val h = bs("brandSize", 14, 0.8); drawText(c, brand, p(h), left, y, W, ALIGN_C); y += h + 6f }
            row(b.optString("tagline"), bs("taglineSize", 11, 0.8), false)
            row(b.optString("tagline2"), bs("tagline2Size", 11, 0.8), false)
            val phone = b.optString("phone")
            if (phone.isNotBlank()) { val h = bs("phoneSize", 15, 0.72); drawText(c, phone, p(h), left, y, W, ALIGN_C); y += h + 6f }
        }

        val side = 70f; val textH = 12f
        // Only the width is checked. The QR is scaled into a 70-unit square centred on the page,
        // and a caption is drawn under it.
        if (qr != null && qr.width > 0) {
            val bx = left + (W - side) / 2f
            c.drawBitmap(qr, null, RectF(bx, y, bx + side, y + side), Paint(Paint.FILTER_BITMAP_FLAG))
            y += side + 2f
            drawText(c, "Daha ətrafl\u0131", p(7f), left, y, W, ALIGN_C)
            y += textH
        }
        return y
    }

    /**
     * A new paint is made on each call, and text is bold unless told otherwise. drawText changes
     * colour and alignment on the paint it gets, so paints shared across rows always carry the
     * last settings.
     */
    private fun p(sizePx: Float, bold: Boolean = true, italic: Boolean = false): TextPaint {
        val style = when { bold && italic -> Typeface.BOLD_ITALIC; bold -> Typeface.BOLD; italic -> Typeface.ITALIC; else -> Typeface.NORMAL }
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx; color = Color.BLACK; typeface = Typeface.create(Typeface.SANS_SERIF, style)
        }
    }

    /**
     * Colour and alignment are set again on every call, so values left by an earlier call never
     * carry over. ascent() is negative, so top − ascent puts the glyph tops at top.
     */
    private fun drawText(c: Canvas, text: String, p: TextPaint, boxLeft: Float, top: Float, boxW: Float, align: Int, color: Int = Color.BLACK) {
        if (text.isEmpty()) return
        p.color = color
        val baseline = top - p.ascent()
        // The x anchor matches the alignment: the box centre for centred text, the right edge for
        // right-aligned text, and the left edge otherwise.
        val x = when (align) {
            ALIGN_C -> { p.textAlign = Paint.Align.CENTER; boxLeft + boxW / 2f }
            ALIGN_R -> { p.textAlign = Paint.Align.RIGHT; boxLeft + boxW }
            else -> { p.textAlign = Paint.Align.LEFT; boxLeft }
        }
        c.drawText(text, x, baseline, p)
    }

    private fun layout(text: String, p: TextPaint, width: Int): StaticLayout {
        // boldPaint is also used by drawText with RIGHT alignment, so it is reset to LEFT before
        // the wrapped name is laid out in its column.
        p.textAlign = Paint.Align.LEFT
        return StaticLayout.Builder.obtain(text, 0, text.length, p, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false).build()
    }

    private fun line(c: Canvas, x: Float, y: Float, w: Float, stroke: Float) {
        val pp = Paint().apply { color = Color.BLACK; strokeWidth = stroke }
        c.drawLine(x, y, x + w, y, pp)
    }

    private fun dashed(c: Canvas, x: Float, y: Float, w: Float) {
        // Dashes and gaps are each 3 units long, measured in the scaled space.
        val pp = Paint().apply { color = Color.BLACK; strokeWidth = 0.8f; pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f) }
        c.drawLine(x, y, x + w, y, pp)
    }

    /**
     * Returns null when the key is absent or JSON null; otherwise the number, or 0.0 when the
     * value cannot be read as one.
     */
    private fun optDecimal(o: JSONObject, key: String): Double? =
        if (!o.has(key) || o.isNull(key)) null else o.optDouble(key, 0.0)

    /**
     * Locale.US keeps a period as the decimal separator whatever the device locale is.
     */
    private fun Double.format(d: Int) = String.format(Locale.US, "%.${d}f", this)

    private fun formatDate(raw: String): String {
        if (raw.isBlank()) return ""
        return try {
            // Expects "YYYY-MM-DD" before a 'T' or a space. It is reordered to DD-MM-YYYY, and up to the
            // first 5 time characters are appended when at least 4 are present. Anything without
            // three dash-separated parts is returned unchanged.
            val datePart = if ('T' in raw) raw.substringBefore('T') else raw.substringBefore(' ')
            // The time part is taken after 'T' when present, otherwise after the first space; with
            // neither, it is empty and no time is appended.
            val timePart = raw.substringAfter('T', "").ifBlank { raw.substringAfter(' ', "") }
            val parts = datePart.split('-')
            if (parts.size == 3) {
                val t = timePart.take(5)
                val timeStr = if (t.length >= 4) " | $t" else ""
                "${parts[2]}-${parts[1]}-${parts[0]}$timeStr"
            } else raw
        } catch (e: Throwable) { raw }
    }
}

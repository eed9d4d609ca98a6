package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.view.MotionEvent
import kotlin.math.cos
import kotlin.math.sqrt
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** Canvas pin overlay untuk titik TPH, label tampil berdasarkan lokasi realtime. */

private class HarvestTphOverlay(
    val pts: List<CekDoketTphPoint>,
    val r: Double,
    val loc: () -> Location?,
    val d: Float,
    val tap: (CekDoketTphPoint) -> Unit,
) : Overlay() {
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        textSize = 9f * d
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val bgPaint = Paint().apply {
        isAntiAlias = true
        color = 0xCC334155.toInt()
        style = Paint.Style.FILL
    }

    /** Tap pada pin atau card teks → panggil [tap] untuk TPH ini. */
    override fun onSingleTapConfirmed(e: MotionEvent, mv: MapView): Boolean {
        val user = loc()
        val lat0 = user?.latitude ?: 0.0
        val lon0 = user?.longitude ?: 0.0
        // About 111,000 m per degree of latitude. With r = 100 the box half-height is about
        // 0.0009°. The longitude span widens by 1/cos(lat), so at 60° it is about 0.0018°.
        val dLat = r / 111_000.0
        val dLon = r / (111_000.0 * cos(Math.toRadians(lat0)))

        pts.forEach { p ->
            val pt = mv.projection.toPixels(p.point, null)
            // Hit-test pin
            val dx = e.x - pt.x; val dy = e.y - pt.y
            // The pin is checked before the card, within 24·d px of the anchor. Points are tested
            // in list order and the first hit consumes the tap.
            if (sqrt(dx * dx + dy * dy) <= 24f * d) {
                tap(p); return true
            }
            // Hit-test card teks (area sentuh sedikit lebih rendah dari card yang digambar)
            val typ = p.typetph?.trim().orEmpty()
            // Any numeric typetph that truncates to 5 counts, so "5.9" is also treated as type 5.
            val isType5 = typ == "5" || typ == "5.0" || (typ.toDoubleOrNull()?.toInt() == 5)
            // Type 5 cards are always tappable. Other cards are tappable only with a known
            // location, inside the degree box and within r metres, matching the visibility rule in
            // draw.
            val inRange = isType5 ||
                (user != null &&
                 kotlin.math.abs(p.point.latitude - lat0) <= dLat &&
                 kotlin.math.abs(p.point.longitude - lon0) <= dLon &&
                 FloatArray(1).also {
                     android.location.Location.distanceBetween(lat0, lon0, p.point.latitude, p.point.longitude, it)
                 }[0] <= r)
            if (inRange) {
                val primary = p.notph.let { if (isType5) it else "TPH: $it" }
                val secondary = p.fieldcode.let { if (isType5) it else "Blok: $it" }
                val tw = maxOf(textPaint.measureText(primary), textPaint.measureText(secondary))
                val fS = 9f * d; val gap = 2.5f * d; val px = 6f * d; val py = 5f * d
                // With d = 2, bh = 18·2 + 5 + 10·2 = 61 px.
                val bw = tw + px * 2; val bh = fS * 2 + gap + py * 2
                val left = pt.x - bw / 2f; val right = pt.x + bw / 2f
                val bottom = pt.y - 18f * d; val top = pt.y - bh - 18f * d
                if (RectF(left, top, right, bottom).contains(e.x, e.y)) {
                    tap(p); return true
                }
            }
        }
        // Returning false leaves the tap to other overlays and the map.
        return false
    }

    override fun draw(c: Canvas, mv: MapView, shadow: Boolean) {
        // Skipping the shadow pass keeps each pin from being painted twice.
        if (shadow) return
        // Kalkulasi rentang LatLon di luar loop
        val user = loc()
        val userLat = user?.latitude
        val userLon = user?.longitude
        val latRange = if (userLat != null) r / 111_000.0 else 0.0
        val lonRange = if (userLat != null)
            r / (111_000.0 * cos(Math.toRadians(userLat))) else 0.0

        pts.forEach { p ->
            val pt = mv.projection.toPixels(p.point, null)
            val typ = p.typetph?.trim().orEmpty()
            val isSpecial = typ == "5" || typ == "5.0" || (typ.toDoubleOrNull()?.toInt() == 5)
            val accent = p.statusColor
            // Type 5 pins are always blue, whatever statusColor is.
            val accentFinal = if (isSpecial) 0xFF2563EB.toInt() else accent

            // 1. Gambar pin
            val pinPaint = Paint().apply {
                color = accentFinal
                style = Paint.Style.FILL
                isAntiAlias = true
            }
            val outline = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 1.8f * d
                isAntiAlias = true
            }
            // This r is the pin radius in pixels and shadows the constructor's range r in metres,
            // so the distance check below has to use this.r.
            val r = 10f * d
            val pinCx = pt.x.toFloat()
            // The pin tip sits on the map point and the head centre is r + 6·d px above it.
            val pinCy = pt.y.toFloat() - r - 6f * d
            val pinPath = Path().apply {
                moveTo(pinCx, pt.y.toFloat())
                cubicTo(pinCx - r * 1.5f, pinCy + r * 0.4f, pinCx - r, pinCy - r, pinCx, pinCy - r)
                cubicTo(pinCx + r, pinCy - r, pinCx + r * 1.5f, pinCy + r * 0.4f, pinCx, pt.y.toFloat())
                close()
            }
            c.drawPath(pinPath, pinPaint)
            c.drawPath(pinPath, outline)
            c.drawCircle(pinCx, pinCy, if (isSpecial) 4.5f * d else 3f * d, Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
                isAntiAlias = true
            })

            // 2. Cek Jarak & Gambar Card Teks
            val shouldShowName = if (isSpecial) {
                true
            } else if (userLat != null && userLon != null) {
                val latDiff = kotlin.math.abs(p.point.latitude - userLat)
                val lonDiff = kotlin.math.abs(p.point.longitude - userLon)
                
                // Cheap degree-box rejection so distanceBetween runs only for nearby points.
                if (latDiff > latRange || lonDiff > lonRange) {
                    false
                } else {
                    val results = FloatArray(1)
                    android.location.Location.distanceBetween(
                        userLat, userLon, p.point.latitude, p.point.longitude, results
                    )
                    results[0] <= this.r
                }
            } else false

            if (shouldShowName) {
                // Label: untuk type 5 tampilkan nomor saja tanpa awalan "TPH:"/"Blok:"
                val label1 = if (isSpecial) p.notph else "TPH: ${p.notph}"
                val label2 = if (isSpecial) p.fieldcode else "Blok: ${p.fieldcode}"
                val tw = maxOf(textPaint.measureText(label1), textPaint.measureText(label2))
                val fS = 9f * d; val gap = 2.5f * d; val px = 6f * d; val py = 5f * d
                val bw = tw + px * 2; val bh = fS * 2 + gap + py * 2
                val bottom = pt.y - 22f * d
                val rr = RectF(pt.x - bw / 2f, pt.y - bh - 22f * d, pt.x + bw / 2f, bottom)
                c.drawRoundRect(rr, 6f * d, 6f * d, bgPaint)
                // The first baseline is one text height below the top padding, and the second sits
                // on the bottom padding.
                c.drawText(label1, pt.x.toFloat(), rr.top + py + fS - 1f, textPaint)
                c.drawText(label2, pt.x.toFloat(), rr.bottom - py - 1f, textPaint)
            }
        }
    }
}

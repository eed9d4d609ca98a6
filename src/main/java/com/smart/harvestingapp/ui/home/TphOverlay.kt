/*
 * Draws nearby TPH points on an osmdroid map and reports taps on them. Both draw and
 * onSingleTapConfirmed read the current location from loc and keep only points within r metres of
 * it, except type 5 points, which always pass. Each kept point is projected to screen pixels. Type
 * 5 points get a blue drop marker and the others a red dot, and every point gets a two-line label
 * box above it. The tap handler rebuilds the same label box, so hits line up with what was drawn.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * d multiplies every pixel size, and tap receives the first point that was hit.
 */
internal class TphOverlay(
    val pts: List<TphPoint>,
    val r: Double,
    val loc: () -> Location?,
    val d: Float,
    val isEditing: () -> Boolean,
    val tap: (TphPoint) -> Unit,
) : Overlay() {
    private val dotPaint = Paint().apply { color = Color.RED; isAntiAlias = true }
    private val type5Paint = Paint().apply { color = 0xFF2563EB.toInt(); isAntiAlias = true } // Blue for Type 5
    private val dotStrokePaint = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 1.5f * d; isAntiAlias = true }
    private val textPaint = Paint().apply { isAntiAlias = true; color = Color.WHITE; textSize = 10f * d; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val bgPaint = Paint().apply { isAntiAlias = true; color = 0xCC334155.toInt(); style = Paint.Style.FILL }

    override fun onSingleTapConfirmed(e: MotionEvent, mv: MapView): Boolean {
        // Returning false leaves the tap unconsumed while editing.
        if (isEditing()) return false

        val curLoc = loc()
        val cf = curLoc?.latitude ?: 0.0
        val cs = curLoc?.longitude ?: 0.0
        
        // 1. MBR Pre-filtering
        val rLat = r / 111000.0
        // One degree of latitude is about 111000 m, and a degree of longitude shrinks by
        // cos(latitude); e.g. r=100 at latitude 0 gives about 0.0009 degrees each way.
        val rLon = r / (111000.0 * cos(Math.toRadians(cf)))

        for (p in pts) {
            // Type 5 means typetph, trimmed, is "5", "5.0" or any number that truncates to 5, such
            // as "5.7".
            val isT5 = p.typetph?.trim() == "5" || p.typetph?.trim() == "5.0" || p.typetph?.trim()?.toDoubleOrNull()?.toInt() == 5
            
            // 2. Precise Radius Filter
            if (!isT5) {
                // Without a location, only type 5 points can be hit.
                if (curLoc == null) continue
                // This cheap bounding-box check rejects far points before the exact distance call.
                if (kotlin.math.abs(p.point.latitude - cf) > rLat || kotlin.math.abs(p.point.longitude - cs) > rLon) continue
                val res = FloatArray(1)
                Location.distanceBetween(cf, cs, p.point.latitude, p.point.longitude, res)
                // distanceBetween writes metres into res[0].
                if (res[0] > r) continue
            }

            val pt = mv.projection.toPixels(p.point, null)
            val dx = e.x - pt.x
            val dy = e.y - pt.y
            // Radius hit only (20f)
            if (sqrt(dx*dx + dy*dy) <= 20f * d) { 
                tap(p)
                return true 
            }
            // Label hit only
            val tphTxt = "TPH: ${p.notph}${if (isT5) " (Tipe 5)" else ""}"
            val blokTxt = "Blok: ${p.fieldcode}"
            val maxW = maxOf(textPaint.measureText(tphTxt), textPaint.measureText(blokTxt))
            // Two 10*d text lines, a 3*d gap and 6*d padding top and bottom make 35*d, e.g. 70 px
            // at d=2.
            val h = (10f * d * 2f) + (3f * d) + (6f * d * 2f)
            // Type 5 labels sit 12*d higher to clear the drop marker.
            val off = 12f * d + (if (isT5) 12f * d else 0f)
            
            // This must match the rect in draw; its width is the widest line plus 8*d padding on
            // each side.
            val rect = RectF(pt.x - (maxW + 8f * d * 2f)/2f, pt.y - h - off, pt.x + (maxW + 8f * d * 2f)/2f, pt.y - off)
            if (rect.contains(e.x, e.y)) {
                tap(p)
                return true
            }
        }
        return false
    }

    override fun draw(c: Canvas, mv: MapView, s: Boolean) {
        // Skips the shadow pass, so points are drawn once per frame.
        if (s) return
        val curLoc = loc()
        val cf = curLoc?.latitude ?: 0.0
        val cs = curLoc?.longitude ?: 0.0
        val rLat = r / 111000.0
        val rLon = r / (111000.0 * cos(Math.toRadians(cf)))

        pts.forEach { p ->
            val isT5 = p.typetph?.trim() == "5" || p.typetph?.trim() == "5.0" || p.typetph?.trim()?.toDoubleOrNull()?.toInt() == 5
            
            // Only draw if in radius or if it is Type 5
            if (!isT5) {
                if (curLoc == null) return@forEach
                if (kotlin.math.abs(p.point.latitude - cf) > rLat || kotlin.math.abs(p.point.longitude - cs) > rLon) return@forEach
                val res = FloatArray(1)
                Location.distanceBetween(cf, cs, p.point.latitude, p.point.longitude, res)
                if (res[0] > r) return@forEach
            }

            val pt = mv.projection.toPixels(p.point, null)
            
            if (isT5) {
                // Draw Blue Marker Drop (BALON)
                val mSize = 10f * d
                val mx = pt.x.toFloat()
                // The circle centre sits mSize+6*d above the point, so the drop's tip rests on the
                // point.
                val my = pt.y - mSize - (6f * d)
                
                val path = Path().apply {
                    moveTo(mx, pt.y.toFloat())
                    // Two cubic curves trace the left and right halves from the tip up to my -
                    // mSize and back.
                    cubicTo(mx - mSize * 1.5f, my + mSize * 0.4f, mx - mSize, my - mSize, mx, my - mSize)
                    cubicTo(mx + mSize, my - mSize, mx + mSize * 1.5f, my + mSize * 0.4f, mx, pt.y.toFloat())
                    close()
                }
                c.drawPath(path, type5Paint)
                c.drawPath(path, dotStrokePaint)
                
                // Inner circle
                val innerPaint = Paint().apply { color = Color.WHITE; style = Paint.Style.FILL; isAntiAlias = true }
                c.drawCircle(mx, my, 4.5f * d, innerPaint)
            } else {
                // Draw Red Dot
                c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 5f * d, dotPaint)
                c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 5f * d, dotStrokePaint)
            }

            // Draw label
            val tphTxt = "TPH: ${p.notph}${if (isT5) " (Tipe 5)" else ""}"
            val blokTxt = "Blok: ${p.fieldcode}"
            val maxW = maxOf(textPaint.measureText(tphTxt), textPaint.measureText(blokTxt))
            val h = (10f * d * 2f) + (3f * d) + (6f * d * 2f) // padding
            val off = 12f * d + (if (isT5) 12f * d else 0f) // Higher if marker dropped
            
            val rect = RectF(pt.x - (maxW + 8f * d * 2f)/2f, pt.y - h - off, pt.x + (maxW + 8f * d * 2f)/2f, pt.y - off)
            c.drawRoundRect(rect, 6f * d, 6f * d, bgPaint)
            // The first baseline is 6*d padding plus 10*d text size below the top; the second sits
            // 6*d above the bottom.
            c.drawText(tphTxt, pt.x.toFloat(), rect.top + 6f * d + 10f * d - 1f, textPaint)
            c.drawText(blokTxt, pt.x.toFloat(), rect.bottom - 6f * d - 1f, textPaint)
        }
    }
}

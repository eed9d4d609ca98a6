/*
 * Draws the location returned by loc on each draw as a blue circle whose radius is 8 scaled by
 * screen density. At most once per second, measured against dbgBlueDotLastMs, it also posts a
 * debug event with the fix's age and the current zoom. runCatching swallows any exception from
 * that step, so the dot is still drawn.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.os.SystemClock
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

internal class BlueDotOverlay(
    val loc: () -> Location?
) : Overlay() {

    private val paint = Paint().apply {
        isAntiAlias = true
        color = 0xFF0000FF.toInt() // Blue
    }

    override fun draw(c: Canvas, mv: MapView, s: Boolean) {
        if (s) return
        // Nothing is drawn while loc returns null.
        loc()?.let { ll ->
            // ✅ Debug: log ketika blue dot digambar dan umur lokasi (diff dari elapsed realtime)
            runCatching {
                val now = SystemClock.elapsedRealtime()
                val diffMs = now - dbgBlueDotLastMs
                // With the last post at 5000 ms, a draw at 5600 ms skips posting and a draw at
                // 6000 ms posts.
                if (diffMs >= 1000) {
                    dbgBlueDotLastMs = now
                        val nowNanos = SystemClock.elapsedRealtimeNanos()
                        // Converts nanoseconds to milliseconds, and uses -1 when the fix has no
                        // elapsed-realtime timestamp.
                        val age = if (ll.elapsedRealtimeNanos > 0)
                            (nowNanos - ll.elapsedRealtimeNanos) / 1_000_000
                        else -1L
                        dbgPost(
                            runId = "pre",
                            hypothesisId = "C",
                            location = "BlueDotOverlay:draw",
                            message = "[DEBUG] blue_dot_draw",
                            dataJson = "{\"ageMs\":$age,\"zoom\":${mv.zoomLevelDouble}}"
                        )
                }
            }

            val pt = mv.projection.toPixels(GeoPoint(ll.latitude, ll.longitude), null)
            // At a density of 2.0 this gives a 16 px radius.
            val radius = 8f * mv.context.resources.displayMetrics.density
            c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), radius, paint)
        }
    }
}

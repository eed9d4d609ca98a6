/*
 * Draws the location from loc as a blue dot with a radius of 8 times screen density. It skips the
 * shadow pass, draws nothing when loc returns null, and builds a new Paint on every draw.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

private class BlueDotOverlayLocal(val loc: () -> Location?) : Overlay() {
    override fun draw(c: Canvas, mv: MapView, s: Boolean) {
        if (s) return
        loc()?.let { ll ->
            val pt = mv.projection.toPixels(GeoPoint(ll.latitude, ll.longitude), null)
            c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 8f * mv.context.resources.displayMetrics.density,
                Paint().apply { isAntiAlias = true; color = 0xFF0000FF.toInt() })
        }
    }
}

/*
 * An osmdroid overlay that draws nothing: on each non-shadow draw pass it copies the map's
 * orientation into a Compose float state, and it records the time of the first such pass.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// Observer overlay buat baca map rotation secara real-time dari frame gambar osmdroid
class PetaTphRotationObserver(
    private val mapRotation: MutableFloatState,
) : Overlay() {
    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        // The value is written only when it changes, so frames with an unchanged rotation cause no
        // state update.
        if (!shadow && map.mapOrientation != mapRotation.floatValue) {
            mapRotation.floatValue = map.mapOrientation
        }
        if (!shadow && dbgFirstMapDrawMs == 0L) {
            dbgFirstMapDrawMs = SystemClock.elapsedRealtime()
            dbgPost("pre", "D", "PetaTphScreen:rotationObserver", "[DEBUG] map_first_draw", "{\"t\":$dbgFirstMapDrawMs}")
        }
    }
}

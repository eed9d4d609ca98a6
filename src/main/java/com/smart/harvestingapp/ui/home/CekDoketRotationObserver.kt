/*
 * A map overlay that copies the map's current rotation into the Compose float state whenever the
 * map draws, so Compose UI can follow the map orientation.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Canvas

import androidx.compose.runtime.MutableFloatState

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

internal class CekDoketRotationObserver(private val mapRotation: MutableFloatState) : Overlay() {
    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        // The shadow pass is skipped, so the check runs once per draw.
        if (shadow) return
        if (map.mapOrientation != mapRotation.floatValue) {
            mapRotation.floatValue = map.mapOrientation
        }
    }
}

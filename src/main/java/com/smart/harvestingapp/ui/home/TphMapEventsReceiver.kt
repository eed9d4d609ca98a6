/*
 * Moves the TPH marker to wherever the map is tapped, storing that point in the shared location
 * state and redrawing the map.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.MutableState
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class TphMapEventsReceiver(
    private val markerInst: Marker,
    private val mapView: MapView,
    private val draggedTphLocationState: MutableState<GeoPoint?>
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        p?.let {
            draggedTphLocationState.value = it
            markerInst.position = it
            mapView.invalidate()
        }
        // Returns true to consume every tap, even one with a null point.
        return true
    }
    override fun longPressHelper(p: GeoPoint?): Boolean = false
}

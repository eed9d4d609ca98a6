/*
 * Keeps the shared dragged-location state equal to the marker's position throughout a drag,
 * updating it on each move and again when the drag ends; drag start changes nothing.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

internal class TphMarkerDragListener(
    private val draggedTphLocationState: MutableState<GeoPoint?>
) : Marker.OnMarkerDragListener {
    override fun onMarkerDragStart(m: Marker) {}
    override fun onMarkerDrag(m: Marker) {
        draggedTphLocationState.value = m.position
    }
    override fun onMarkerDragEnd(m: Marker) {
        draggedTphLocationState.value = m.position
    }
}

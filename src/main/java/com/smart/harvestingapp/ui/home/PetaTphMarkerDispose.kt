/*
 * Removes the screen's marker and map-events overlay from the map when the effect is disposed,
 * then clears the edit-marker state and redraws. The overlays are read through Ref holders at
 * dispose time, so whatever they hold then is removed, and empty holders are skipped.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

class PetaTphMarkerDispose(
    private val marker: Ref.ObjectRef<Marker?>,
    private val eventsOverlay: Ref.ObjectRef<MapEventsOverlay?>,
    private val mapView: MapView,
    private val editMarker: MutableState<Marker?>
) : DisposableEffectResult {
    override fun dispose() {
        marker.element?.let { mapView.overlays.remove(it) }
        eventsOverlay.element?.let { mapView.overlays.remove(it) }
        editMarker.value = null
        mapView.invalidate()
    }
}

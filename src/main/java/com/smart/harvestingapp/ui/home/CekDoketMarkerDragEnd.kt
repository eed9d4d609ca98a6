/*
 * Recomputes the route after a route marker is dragged, running the road routing through start,
 * dragged waypoints and destination off the main thread while isRouteEditing marks the edit as in
 * progress.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal suspend fun onCekDoketMarkerDragEnd(
    mapView: MapView,
    isRouteEditing: MutableState<Boolean>,
    model: CekDoketModel,
    start: GeoPoint,
    updated: List<GeoPoint>,
    dest: GeoPoint,
    activeRoutePoints: MutableState<List<GeoPoint>>
) {
    isRouteEditing.value = true
    val newRoute = withContext(Dispatchers.Default) {
        calculateRouteForNavigation(model.roads, start, updated, dest)
    }
    activeRoutePoints.value = newRoute
    isRouteEditing.value = false
    // Forces a redraw so the map shows the new route line.
    mapView.invalidate()
}

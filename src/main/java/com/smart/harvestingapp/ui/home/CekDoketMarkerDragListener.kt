/*
 * Handles dragging one waypoint marker, which is tied to its index in the waypoint list. Drag
 * start sets the shared editing flag. On drop, the marker's position replaces the waypoint at that
 * index and the list is written back to state. A coroutine then recomputes the route from the last
 * known location through the waypoints to the target on a background dispatcher. Finally it stores
 * the route, clears the flag and redraws the map.
 */
package com.smart.harvestingapp.ui.home

import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class CekDoketMarkerDragListener(
    private val scope: CoroutineScope,
    private val activeRouteTargetState: MutableState<GeoPoint?>,
    private val lastLocationState: MutableState<Location?>,
    private val routeWaypointsState: MutableState<List<GeoPoint>>,
    private val index: Int,
    private val mapView: MapView,
    private val isRouteEditingState: MutableState<Boolean>,
    private val model: CekDoketModel,
    private val activeRoutePointsState: MutableState<List<GeoPoint>>,
) : Marker.OnMarkerDragListener {

    override fun onMarkerDragStart(marker: Marker) {
        isRouteEditingState.value = true
    }

    override fun onMarkerDrag(marker: Marker) {
    }

    override fun onMarkerDragEnd(marker: Marker) {
        // With no target or no known location, the drop is ignored and the waypoints stay as they
        // were; the editing flag set at drag start is cleared.
        val target = activeRouteTargetState.value ?: run { isRouteEditingState.value = false; return }
        val cur = lastLocationState.value ?: run { isRouteEditingState.value = false; return }
        val start = GeoPoint(cur.latitude, cur.longitude)

        val newWp = marker.position
        val updated = routeWaypointsState.value.toMutableList()
        // An out-of-range index, such as 3 when only two waypoints exist, leaves the list
        // unchanged. The state is still reassigned and the route still recalculated.
        if (index in updated.indices) updated[index] = newWp
        // This single read-only copy is both stored in state and handed to the recalculation.
        val updatedList = updated.toList()
        routeWaypointsState.value = updatedList
        // Recalculate the route off the main thread with the moved waypoint.
        scope.launch {
            // Set again inside the coroutine, so it stays true until the new route has been
            // stored.
            isRouteEditingState.value = true
            val newRoute = withContext(Dispatchers.Default) {
                calculateRouteForNavigation(model.roads, start, updatedList, target)
            }
            activeRoutePointsState.value = newRoute
            isRouteEditingState.value = false
            mapView.invalidate()
        }
    }
}

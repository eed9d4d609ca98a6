/*
 * Handles long-presses on the map to add a route waypoint and recompute the route. A press close
 * enough to the active route is snapped onto it and appended to the waypoint state. A coroutine
 * then recalculates the route from the last known location through every waypoint to the target on
 * a background dispatcher. It stores the new route, clears the shared editing flag and redraws the
 * map. While that flag is set, further presses are consumed and have no effect.
 */
package com.smart.harvestingapp.ui.home

import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal class CekDoketMapEventsReceiver(
    private val scope: CoroutineScope,
    private val isRouteEditingState: MutableState<Boolean>,
    private val activeRouteTargetState: MutableState<GeoPoint?>,
    private val lastLocationState: MutableState<Location?>,
    private val activeRoutePointsState: MutableState<List<GeoPoint>>,
    private val routeWaypointsState: MutableState<List<GeoPoint>>,
    private val mapView: MapView,
    private val model: CekDoketModel,
) : MapEventsReceiver {

    /**
     * Returning false leaves single taps unhandled, so other handlers can process them.
     */
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean = false

    override fun longPressHelper(p: GeoPoint?): Boolean {
        if (isRouteEditingState.value) return true
        val target = activeRouteTargetState.value ?: return false
        // Returning true consumes the press even though nothing changes; returning false lets the
        // map handle it normally.
        val cur = lastLocationState.value ?: return true
        val start = GeoPoint(cur.latitude, cur.longitude)

        val currentRoute = activeRoutePointsState.value.takeIf { it.isNotEmpty() } ?: return false
        val press = p ?: return true
        // Only presses within 25 m of the current route add a waypoint.
        if (distanceToPolylineMeters(press, currentRoute) > 25.0) return false

        val wp = closestPointOnPolyline(press, currentRoute)
        val waypoints = routeWaypointsState.value
        // The snapped point goes at the end of the list, whatever its position along the route.
        val updated = waypoints + wp
        routeWaypointsState.value = updated
        scope.launch {
            isRouteEditingState.value = true
            val newRoute = withContext(Dispatchers.Default) {
                calculateRouteForNavigation(model.roads, start, updated, target)
            }
            activeRoutePointsState.value = newRoute
            isRouteEditingState.value = false
            mapView.invalidate()
        }

        return true
    }
}

/*
 * Computes a route from the device to a chosen target and resets the navigation state around it.
 * Routing runs on the default dispatcher with a 12-second limit, and a timeout falls back to a
 * two-point straight line with a toast. The route, its target, the locked start and the remaining
 * distance are set, waypoints and auto-reroute state are cleared, the details are dismissed and
 * the map zooms to the route. Other failures only show a toast, and isRouteLoading is cleared in
 * every case.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal suspend fun loadCekDoketRoute(
    deviceGeo: GeoPoint,
    targetPoint: GeoPoint,
    onDismissDetails: () -> Unit,
    mapView: MapView,
    context: Context,
    model: CekDoketModel,
    activeRoutePoints: MutableState<List<GeoPoint>>,
    activeRouteTarget: MutableState<GeoPoint?>,
    routeWaypoints: MutableState<List<GeoPoint>>,
    lockedRouteStartPoint: MutableState<GeoPoint?>,
    remainingRouteDistanceMeters: MutableState<Double?>,
    isAutoRerouting: MutableState<Boolean>,
    lastAutoRerouteAt: MutableLongState,
    isRouteLoading: MutableState<Boolean>
) {
    try {
        val route = withTimeoutOrNull(12_000L) {
            withContext(Dispatchers.Default) {
                calculateRouteForNavigation(model.roads, deviceGeo, targetPoint)
            }
        }
        // On timeout, fall back to a straight line from the device to the target
        val finalRoute = route ?: listOf(deviceGeo, targetPoint)
        activeRoutePoints.value = finalRoute
        activeRouteTarget.value = targetPoint
        routeWaypoints.value = emptyList()
        lockedRouteStartPoint.value = deviceGeo
        // Measured from the device along the final route, so a fallback line gives the straight
        // distance.
        remainingRouteDistanceMeters.value = remainingDistanceAlongRouteMeters(deviceGeo, finalRoute)
        isAutoRerouting.value = false
        lastAutoRerouteAt.longValue = 0L
        onDismissDetails()
        val bb = BoundingBox.fromGeoPoints(finalRoute)
        // The 80 is the border padding in pixels kept around the route's bounding box.
        mapView.zoomToBoundingBox(bb, true, 80)
        route ?: Toast.makeText(context, "Rute jalan terlalu berat, menampilkan garis arah langsung", Toast.LENGTH_SHORT).show()
    } catch (e: Throwable) {
        // Cancellation is rethrown so it still propagates instead of being reported as a routing
        // error.
        if (e is CancellationException) throw e
        Toast.makeText(context, e.message ?: "Gagal menghitung rute TPH", Toast.LENGTH_SHORT).show()
    } finally {
        isRouteLoading.value = false
    }
}

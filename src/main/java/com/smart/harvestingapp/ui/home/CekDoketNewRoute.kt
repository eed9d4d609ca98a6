/*
 * Computes a navigation route from the current point to a destination over the model's roads. It
 * uses the waypoints held in shared state at call time and returns the route without storing it.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.util.GeoPoint

internal class CekDoketNewRoute(
    private val model: CekDoketModel,
    private val currentPoint: GeoPoint,
    private val destination: GeoPoint,
    private val routeWaypoints: MutableState<List<GeoPoint>>
) {
    suspend operator fun invoke(scope: CoroutineScope): List<GeoPoint> {
        return calculateRouteForNavigation(
            model.roads, currentPoint,
            cekDoketScreenContentRouteWaypoints(routeWaypoints), destination
        )
    }
}

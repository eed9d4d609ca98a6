package com.smart.harvestingapp.ui.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.util.GeoPoint

/** Routes over the seeded roads of EST1 (stubs/seed.json, maps JALAN). */
class CekDoketRoutingTest {
    private fun road(vararg lonLat: Double) =
        MapShape(lonLat.toList().chunked(2).map { (lon, lat) -> GeoPoint(lat, lon) }, "EST1", "AFD01", null)

    private val roads = listOf(
        road(101.398, 0.509, 101.4045, 0.509, 101.409, 0.509, 101.4135, 0.509, 101.42, 0.509), // JL-UTAMA
        road(101.409, 0.498, 101.409, 0.5045, 101.409, 0.509), // JL-A
        road(101.409, 0.509, 101.409, 0.5135, 101.409, 0.52) // JL-B
    )

    @Test
    fun routeFollowsRoadsThroughJunctionAndWaypoints() {
        val start = GeoPoint(0.5030, 101.4093)   // beside JL-A
        val tph = GeoPoint(0.5092, 101.4160)     // beside JL-UTAMA, east of the junction
        val route = calculateRouteForNavigation(roads, start, tph)

        assertEquals(start, route.first()); assertEquals(tph, route.last())
        assertTrue(GeoPoint(0.509, 101.409) in route)
        // Every inner point lies on a road.
        route.drop(1).dropLast(1).forEach { p -> assertTrue(roads.minOf { distanceToPolylineMeters(p, it.points) } < 0.5) }
        // About 33 m to the road, 680 m up JL-A, 780 m along JL-UTAMA, 22 m to the TPH.
        val remaining = remainingDistanceAlongRouteMeters(start, route)
        assertEquals(1515.0, remaining, 30.0)
        // Half-way up JL-A, less remains.
        assertTrue(remainingDistanceAlongRouteMeters(GeoPoint(0.506, 101.409), route) < remaining - 300)

        // A waypoint up JL-B makes the route go there and back.
        val via = calculateRouteForNavigation(roads, start, listOf(GeoPoint(0.5135, 101.409)), tph)
        assertTrue(GeoPoint(0.5135, 101.409) in via)
        assertTrue(remainingDistanceAlongRouteMeters(start, via) > remaining + 900)

        // No roads: straight line.
        assertEquals(listOf(start, tph), calculateRouteForNavigation(emptyList(), start, tph))
        assertEquals(closestPointOnPolyline(GeoPoint(0.505, 101.41), roads[1].points).longitude, 101.409, 1e-9)
    }
}

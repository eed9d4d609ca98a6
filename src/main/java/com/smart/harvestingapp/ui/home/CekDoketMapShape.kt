package com.smart.harvestingapp.ui.home

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

internal data class CekDoketMapShape(
    val points: List<GeoPoint>,
    val fcba: String?,
    val section: String?,
    val label: String?,
    val center: GeoPoint = calculateCenter(points)
) {
    val boundingBox: BoundingBox? = if (points.isEmpty()) null else {
        val lats = points.map { it.latitude }
        val lons = points.map { it.longitude }
        // osmdroid order is north, east, south, west.
        BoundingBox(lats.max(), lons.max(), lats.min(), lons.min())
    }

    companion object {
        fun calculateCenter(pts: List<GeoPoint>): GeoPoint {
            if (pts.isEmpty()) return GeoPoint(0.0, 0.0)
            val lats = pts.map { it.latitude }
            val lons = pts.map { it.longitude }
            // Midpoint of the extremes, not the vertex average: latitudes 1.0, 1.0 and 5.0 give
            // 3.0.
            return GeoPoint((lats.min() + lats.max()) / 2, (lons.min() + lons.max()) / 2)
        }
    }
}

/*
 * Holds a map shape's GeoPoints and optional tags, and derives a bounding box and center from the
 * points' coordinate extremes.
 */
package com.smart.harvestingapp.ui.home

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

data class MapShape(
    val points: List<GeoPoint>,
    val fcba: String?,
    val section: String?,
    val label: String?,
    val center: GeoPoint = calculateCenter(points)
) {
    val boundingBox: BoundingBox? = if (points.isEmpty()) {
        null
    } else {
        val lats = points.map { it.latitude }
        val lons = points.map { it.longitude }
        // BoundingBox takes north, east, south, west, so the arguments are max latitude, max
        // longitude, min latitude, min longitude.
        BoundingBox(lats.max(), lons.max(), lats.min(), lons.min())
    }

    companion object {
        fun calculateCenter(pts: List<GeoPoint>): GeoPoint {
            if (pts.isEmpty()) return GeoPoint(0.0, 0.0)
            val lats = pts.map { it.latitude }
            val lons = pts.map { it.longitude }
            // The center is the midpoint of the extremes, not the vertex average: points (0,0),
            // (0,2), (4,0) give (2,1).
            return GeoPoint((lats.min() + lats.max()) / 2.0, (lons.min() + lons.max()) / 2.0)
        }
    }
}

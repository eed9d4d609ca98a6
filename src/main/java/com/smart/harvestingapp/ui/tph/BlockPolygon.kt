/*
 * Holds one block's identifying codes with the ordered osmdroid GeoPoint vertices that outline it.
 */
package com.smart.harvestingapp.ui.tph

import org.osmdroid.util.GeoPoint

data class BlockPolygon(
    val fcba: String,
    val afdeling: String,
    val fieldcode: String,
    val points: List<GeoPoint>
)

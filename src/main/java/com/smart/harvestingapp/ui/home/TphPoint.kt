/*
 * A map position with TPH number, field code, id and typetph, which picks the marker style.
 */
package com.smart.harvestingapp.ui.home

import org.osmdroid.util.GeoPoint

data class TphPoint(
    val point: GeoPoint,
    val label: String,
    val fcba: String?,
    val section: String?,
    val notph: String = "",
    val fieldcode: String = "",
    val id: Long = 0,
    val typetph: String? = null,
)

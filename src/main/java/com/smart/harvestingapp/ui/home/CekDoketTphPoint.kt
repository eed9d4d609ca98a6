/*
 * Immutable record of one geo-located tph point with its label, codes, status color and text, and
 * its harvests; typetph stays null unless given.
 */
package com.smart.harvestingapp.ui.home

import com.smart.harvestingapp.data.network.HarvestingDto
import org.osmdroid.util.GeoPoint

internal data class CekDoketTphPoint(
    val point: GeoPoint,
    val label: String,
    val fcba: String,
    val section: String,
    val notph: String,
    val fieldcode: String,
    val statusColor: Int,
    val statusText: String,
    val harvests: List<HarvestingDto>,
    val typetph: String? = null
)

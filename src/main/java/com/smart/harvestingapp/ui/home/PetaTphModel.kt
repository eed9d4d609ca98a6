/*
 * Groups a MapScope, block and road MapShapes and TphPoints with session fcba and section strings,
 * which default to empty.
 */
package com.smart.harvestingapp.ui.home

data class PetaTphModel(
    val scope: MapScope,
    val blocks: List<MapShape>,
    val roads: List<MapShape>,
    val tphPoints: List<TphPoint>,
    val sessionFcba: String = "",
    val sessionSection: String = ""
) {
    companion object {
        fun empty() = PetaTphModel(MapScope(emptySet()), emptyList(), emptyList(), emptyList())
    }
}

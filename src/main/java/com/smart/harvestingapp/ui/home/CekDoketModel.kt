/*
 * Bundles the data for one map view: a scope, block and road shapes, tph points, and session fcba
 * and section strings, which default to empty when not given.
 */
package com.smart.harvestingapp.ui.home

internal data class CekDoketModel(
    val scope: MapScope,
    val blocks: List<MapShape>,
    val roads: List<MapShape>,
    val tphPoints: List<CekDoketTphPoint>,
    val sessionFcba: String = "",
    val sessionSection: String = "",
) {
    companion object {
        /**
         * Gives a placeholder model with an empty-set scope and no shapes or points.
         */
        fun empty(): CekDoketModel {
            return CekDoketModel(
                scope = MapScope(emptySet()),
                blocks = emptyList(),
                roads = emptyList(),
                tphPoints = emptyList(),
                sessionFcba = "",
                sessionSection = "",
            )
        }
    }
}

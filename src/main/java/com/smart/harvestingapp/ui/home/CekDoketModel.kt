package com.smart.harvestingapp.ui.home

internal data class CekDoketModel(
    val scope: CekDoketMapScope,
    val blocks: List<CekDoketMapShape>,
    val roads: List<CekDoketMapShape>,
    val tphPoints: List<CekDoketTphPoint>,
    val sessionFcba: String = "",
    val sessionSection: String = "",
) {
    companion object {
        /**
         * No scope, shapes or points. The session fields are empty strings, not null.
         */
        fun empty(): CekDoketModel {
            return CekDoketModel(
                scope = CekDoketMapScope(emptySet()),
                blocks = emptyList(),
                roads = emptyList(),
                tphPoints = emptyList(),
                sessionFcba = "",
                sessionSection = "",
            )
        }
    }
}

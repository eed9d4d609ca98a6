package com.smart.harvestingapp.ui.pengangkutan.components

/**
 * A transport destination: a TPH (name = TPH number, code = block) or a mill (fcba = its unit code,
 * pt = its company code).
 */
data class LocationData(
    val name: String = "",
    val code: String = "",
    val fcba: String = "",
    val pt: String = "",
    val id: String = "",
    val dropdownLabel: String = "",
    val subtitle: String = ""
)

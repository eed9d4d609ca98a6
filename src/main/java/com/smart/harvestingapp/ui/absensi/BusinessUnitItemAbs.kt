package com.smart.harvestingapp.ui.absensi

/**
 * Private to this file, so no other file in the package can use it.
 */
private data class BusinessUnitItemAbs(
    val fcCode: String,
    val fcName: String,
    val fcType: String
)

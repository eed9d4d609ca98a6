package com.smart.harvestingapp.ui.pengangkutan

/**
 * Private to this file, so other files cannot construct or read it.
 */
private data class BusinessUnitItemPeng(
    val fcCode: String,
    val fcName: String,
    val fcType: String
)

package com.smart.harvestingapp.ui.pengangkutan

/**
 * Same three string fields as BusinessUnitItemPeng, and also private to this file.
 */
private data class BusinessUnitItemSpb(
    val fcCode: String,
    val fcName: String,
    val fcType: String
)

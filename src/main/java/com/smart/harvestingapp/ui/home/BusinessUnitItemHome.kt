package com.smart.harvestingapp.ui.home

/**
 * Same fields as BusinessUnitItem but a distinct type; values never compare equal across the two.
 */
private data class BusinessUnitItemHome(val fcCode: String, val fcName: String, val fcType: String)

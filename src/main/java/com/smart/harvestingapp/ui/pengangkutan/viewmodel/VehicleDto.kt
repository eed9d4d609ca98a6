package com.smart.harvestingapp.ui.pengangkutan.viewmodel

/**
 * One vehicle of the vehicle cache (sync_cache/vehicle_cnt_dt.json).
 */
data class VehicleDto(
    val fccode: String?,
    val fcname: String?,
    val registrationno: String?
)

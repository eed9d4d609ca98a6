package com.smart.harvestingapp.ui.pengangkutan.components

/**
 * A chosen vehicle; driver and driverNik are filled once its driver is confirmed.
 */
data class VehicleData(
    val code: String = "",
    val plateNumber: String = "",
    val driver: String = "",
    val driverNik: String = "",
    val date: String = ""
)

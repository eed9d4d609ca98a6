/*
 * Carries one employee's attendance update, where the employee code, fcba and attendance value are
 * required and clock-out, assignment, device, mandays and destination details are optional.
 */
package com.smart.harvestingapp.data.network

/**
 * Property names are written in snake_case, matching the keys used on the wire.
 */
data class AttendanceUpdateRequest(
    val kode_karyawan: String,
    val fcba: String,
    val attendance: String,
    val time_out: String? = null,
    val location_out: String? = null,
    val section: String? = null,
    val gang: String? = null,
    val attendance_type: String? = null,
    val kemandoran: String? = null,
    val id_device: String? = null,
    val mac_address: String? = null,
    val mandays: Double? = null,
    val status_attendance: String? = null,
    val fcba_destination: String? = null,
    val section_destination: String? = null
)

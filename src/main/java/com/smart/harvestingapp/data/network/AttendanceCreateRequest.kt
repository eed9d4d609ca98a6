/*
 * Attendance payload with five required fields. Every other field is optional, and attendance_type
 * defaults to REGULAR when a caller omits it.
 */
package com.smart.harvestingapp.data.network

data class AttendanceCreateRequest(
    val tanggal: String,
    val kode_karyawan: String,
    val time_in: String,
    val fcba: String,
    val attendance: String,
    val section: String? = null,
    val gang: String? = null,
    val location_in: String? = null,
    val attendance_type: String? = "REGULAR",
    val kemandoran: String? = null,
    val id_device: String? = null,
    val mac_address: String? = null
)

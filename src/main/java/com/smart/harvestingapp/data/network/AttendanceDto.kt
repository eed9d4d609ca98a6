/*
 * Holds one attendance record as an immutable data class in the network package; id is the only
 * field that can never be null, so any other field may hold null.
 */
package com.smart.harvestingapp.data.network

/**
 * As a data class, equality, hashCode and copy use all fields; the last three default to null, so
 * constructor calls may omit them.
 */
data class AttendanceDto(
    val id: Long,
    val tanggal: String?,
    val time_in: String?,
    val time_out: String?,
    val location_in: String?,
    val location_out: String?,
    val kode_karyawan_mandor: String?,
    val namamandor: String?,
    val kode_karyawan: String?,
    val namakaryawan: String?,
    val pengancakan: String?,
    val attendance_type: String?,
    val exception_case: String?,
    val no_ba_exca: String?,
    val fcba: String?,
    val section: String?,
    val gang: String?,
    val attendance: String?,
    val mandays: Double?,
    val status_attendance: String?,
    val fcba_destination: String?,
    val section_destination: String?,
    val kemandoran: String?,
    val image: String?,
    val id_device: String?,
    val mac_address: String?,
    val total_late_time: String? = null,
    val go_home_early: String? = null,
    val deleted_at: String? = null
)

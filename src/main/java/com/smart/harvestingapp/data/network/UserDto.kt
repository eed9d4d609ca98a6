/*
 * Plain value holder for one user's profile fields, compared and copied by value.
 */
package com.smart.harvestingapp.data.network

/**
 * Only id and username are required, and photo alone defaults to null when omitted.
 */
data class UserDto(
    val id: Long,
    val username: String,
    val fullname: String?,
    val fcba: String?,
    val afdeling: String?,
    val gangcode: String?,
    val level: String?,
    val position: String?,
    val idkaryawan: String?,
    val status: String?,
    val fccompanycode: String?,
    val photo: String? = null
)

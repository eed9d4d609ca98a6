/*
 * Holds the fields returned for a registered user; only id and username are declared non-null, and
 * every other field may be null.
 */
package com.smart.harvestingapp.data.network

data class RegisterResponseData(
    val id: Long,
    val username: String,
    val fullname: String?,
    val email: String?,
    val phone: String?,
    val fcba: String?,
    val afdeling: String?,
    val gangcode: String?,
    val level: String?,
    val position: String?,
    val idkaryawan: String?,
    val photo: String?,
    val created_at: String?,
    val updated_at: String?
)

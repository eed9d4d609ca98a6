/*
 * Groups the registration fields into one request object; every field is required except photo,
 * which defaults to null.
 */
package com.smart.harvestingapp.data.network

data class RegisterRequest(
    val username: String,
    val fullname: String,
    val email: String,
    val phone: String,
    val fcba: String,
    val afdeling: String,
    val gangcode: String,
    val level: String,
    val position: String,
    val idkaryawan: String,
    val password: String,
    val photo: String? = null
)

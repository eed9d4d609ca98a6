/*
 * Holds a login reply in which the message, token and user may each be null.
 */
package com.smart.harvestingapp.data.network

data class LoginResponse(
    val message: String?,
    val token: String?,
    val user: UserDto?,

)

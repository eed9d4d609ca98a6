/*
 * Pairs the current password with the new one for a password change request.
 */
package com.smart.harvestingapp.data.network

data class ChangePasswordRequest(
    val current_password: String,
    val new_password: String
)

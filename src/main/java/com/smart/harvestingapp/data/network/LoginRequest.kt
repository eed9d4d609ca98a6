/*
 * Holds the username and password that are sent together as one login request body.
 */
package com.smart.harvestingapp.data.network

data class LoginRequest(
    val username: String,
    val password: String
)

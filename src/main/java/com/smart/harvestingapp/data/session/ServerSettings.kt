/*
 * Holds a type and an active flag for each of two servers.
 */
package com.smart.harvestingapp.data.session

data class ServerSettings(
    val server1Type: String,
    val server1Active: Boolean,
    val server2Type: String,
    val server2Active: Boolean
)

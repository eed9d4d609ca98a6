/*
 * Request body naming the app, platform and optional current version.
 */
package com.smart.harvestingapp.data.network

data class AppUpdateCheckRequest(
    val app_name: String,
    val platform: String,
    val version: String?
)

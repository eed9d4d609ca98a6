package com.smart.harvestingapp.ui.login

import com.smart.harvestingapp.data.network.ApiService

/**
 * Passes trimmed under the "fccode" key and returns the response unchanged.
 */
suspend fun fetchSipsKaryawans(
    service: ApiService,
    trimmed: String
) = service.getSipsKaryawans(
    mapOf("fccode" to trimmed)
)

package com.smart.harvestingapp.ui.login

import com.smart.harvestingapp.data.network.ApiService

/**
 * Passes idKaryawan under the "fccode" key and returns the response unchanged.
 */
suspend fun fetchSipsKaryawans(
    service: ApiService,
    idKaryawan: String
) = service.getSipsKaryawans(
    mapOf("fccode" to idKaryawan)
)

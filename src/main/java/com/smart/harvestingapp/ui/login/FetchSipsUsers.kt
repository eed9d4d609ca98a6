package com.smart.harvestingapp.ui.login

import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService

/**
 * Fetches the SIPS user list with the current dropdown selections.
 *
 * @param service Retrofit API.
 * @param kebun Current kebun fcba state.
 * @param afdeling Current afdeling state.
 * @return Raw HTTP response.
 */
suspend fun fetchSipsUsers(
    service: ApiService,
    kebun: MutableState<String>,
    afdeling: MutableState<String>
) = service.getSipsUsers(
    mapOf(
        "fcba" to kebun.value,
        "afdeling" to afdeling.value
    )
)

package com.smart.harvestingapp.ui.tph

import com.smart.harvestingapp.data.network.ApiEnvelope
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.TphDto

/**
 * Returning the raw Response means HTTP error codes arrive as values, not exceptions.
 */
private suspend fun fetchTphResponse(
    api: ApiService,
    params: Map<String, @JvmSuppressWildcards String>
): retrofit2.Response<ApiEnvelope<List<TphDto>>> {
    return api.getTphs(params)
}

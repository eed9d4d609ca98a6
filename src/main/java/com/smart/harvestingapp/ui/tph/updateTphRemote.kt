package com.smart.harvestingapp.ui.tph

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.TphUpdateRequest

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * HTTP error codes come back in the Response rather than being thrown, so callers must check it.
 */
private suspend fun updateTphRemote(api: ApiService, serverId: Long, request: TphUpdateRequest): Response<ResponseBody> {
    return api.updateTph(serverId, request)
}

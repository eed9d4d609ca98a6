/*
 * Retrofit interface that asks the server about app updates.
 */
package com.smart.harvestingapp.data.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApiService {

    /**
     * Passes all four values as query parameters and returns the raw body unparsed, so callers
     * check the status and parse it themselves.
     */
    @GET("app_archive.asp")
    suspend fun checkUpdate(
        @Query("action") action: String,
        @Query("app_name") appName: String,
        @Query("platform") platform: String,
        @Query("version") version: String
    ): Response<ResponseBody>
}

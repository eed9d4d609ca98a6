package com.smart.harvestingapp.data.network

import com.smart.harvestingapp.BuildConfig

/**
 * App-update check through the app's own [ApiClient] (api/app-update/check is sent without a
 * token).
 */
object UpdateApiClient {
    private const val DOWNLOAD_URL = "https://app.harvest.example:82/file/app/app-release.apk"

    // A non-2xx answer gives null, like a failed request does for the caller.
    suspend fun fetchUpdateInfo(currentVersionName: String?): AppUpdateCheckResponse? {
        val res = ApiClient.createApiService().checkAppUpdate(
            AppUpdateCheckRequest(app_name = BuildConfig.APPLICATION_ID, platform = "android", version = currentVersionName)
        )
        return if (res.isSuccessful) res.body() else null
    }

    // Used only when the check answer carries no download_url.
    fun buildDownloadUrl(): String = DOWNLOAD_URL
}

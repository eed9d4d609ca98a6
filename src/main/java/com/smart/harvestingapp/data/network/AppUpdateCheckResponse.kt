/*
 * Update-check reply in which only update is non-nullable; the remaining fields are optional
 * release details.
 */
package com.smart.harvestingapp.data.network

data class AppUpdateCheckResponse(
    val update: Boolean,
    val tanggal: String? = null,
    val latest_version: String? = null,
    val min_version: String? = null,
    val force_update: Boolean? = null,
    val download_url: String? = null,
    val file_size: Long? = null,
    val changelog: String? = null
)

/*
 * Groups an update-check response with a version text string and a boolean force flag.
 */
package com.smart.harvestingapp.ui.update

import com.smart.harvestingapp.data.network.AppUpdateCheckResponse

internal data class UpdateDialogData(
    val response: AppUpdateCheckResponse,
    val appVersionText: String,
    val isForce: Boolean,
)

/*
 * Calls the remote logout, discarding any failure so callers never see an exception.
 */
package com.smart.harvestingapp.ui.home

import com.smart.harvestingapp.data.network.ApiService

internal suspend fun logoutRemote(service: ApiService) {
    runCatching { service.logout() }
}

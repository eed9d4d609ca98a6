package com.smart.harvestingapp.ui.home

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService

/**
 * The result comes straight from syncPendingTphUpdates, with no extra handling.
 */
suspend fun runSyncPendingTph(
    context: Context,
    apiService: ApiService,
    username: String
): SyncPendingTphResult {
    return syncPendingTphUpdates(context, apiService, username)
}

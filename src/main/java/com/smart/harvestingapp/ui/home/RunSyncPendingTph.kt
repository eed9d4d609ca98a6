package com.smart.harvestingapp.ui.home

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService

/**
 * Membungkus syncPendingTphUpdates.
 */
suspend fun runSyncPendingTph(
    context: Context,
    apiService: ApiService,
    username: String
): SyncPendingTphResult = syncPendingTphUpdates(context, apiService, username)

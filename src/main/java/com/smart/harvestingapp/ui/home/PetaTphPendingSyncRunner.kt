/*
 * Turns syncPendingTphUpdates into a no-argument suspend function value, with the context, API
 * service and username fixed at construction.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService

internal class PetaTphPendingSyncRunner(
    private val context: Context,
    private val apiService: ApiService,
    private val username: String,
) : suspend () -> SyncPendingTphResult {
    override suspend fun invoke(): SyncPendingTphResult {
        return syncPendingTphUpdates(context, apiService, username)
    }
}

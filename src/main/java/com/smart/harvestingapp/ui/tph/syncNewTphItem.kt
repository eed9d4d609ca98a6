package com.smart.harvestingapp.ui.tph

import android.content.Context

import com.smart.harvestingapp.data.network.ApiService

/**
 * The Boolean is passed straight through from syncSingleTph, with no retry or extra handling.
 */
private suspend fun syncNewTphItem(context: Context, api: ApiService, newItem: LocalTphItem): Boolean {
    return TphLocalStore.syncSingleTph(context, api, newItem)
}

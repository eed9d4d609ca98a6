/*
 * Saves a new card id for a harvest document locally, then tries to send it to the server. The
 * Compose harvest state is updated after each step that succeeds.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto

internal suspend fun updateAndSyncPanenCard(
    context: Context,
    targetDoc: String,
    localCardIdValue: String,
    currentHarvest: MutableState<HarvestingDto>,
    api: ApiService,
) {
    // If the local update throws or yields null, the function returns early: the state is
    // untouched and the server is not called.
    val updated = runCatching {
        PanenLocalStore.updateLocalPanenCardId(context, targetDoc, localCardIdValue)
    }.getOrNull() ?: return

    currentHarvest.value = updated

    val synced = runCatching {
        PanenLocalStore.syncServerPanenCardId(context, api, updated)
    }.getOrNull()
    // A failed or null sync keeps the locally updated value.
    if (synced != null) currentHarvest.value = synced
}

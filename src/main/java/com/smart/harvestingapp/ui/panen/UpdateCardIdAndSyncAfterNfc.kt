package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService

/**
 * Helper function untuk update localCardId setelah NFC write berhasil dan sync.
 */
private suspend fun updateCardIdAndSyncAfterNfc(
    api: ApiService?,
    context: Context,
    targetDoc: String,
    localCardIdValue: String,
) {
    // Any error from the local update becomes null, which leaves the item unsynced.
    val updatedItem =
        runCatching {
            PanenLocalStore.updateLocalPanenCardId(
                context = context,
                targetDoc = targetDoc,
                localCardId = localCardIdValue,
            )
        }.getOrNull()
    // Server sync needs both an updated item and a non-null API; sync errors are dropped silently.
    if (updatedItem != null && api != null) {
        runCatching {
            PanenLocalStore.syncServerPanenCardId(
                context = context,
                api = api,
                localItem = updatedItem,
            )
        }
    }
}

package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService

/**
 * Helper function untuk update localCardId dan sync ke server
 */
private suspend fun updateCardIdAndSync(
    api: ApiService?,
    context: Context,
    targetDoc: String,
    localCardIdValue: String
) {
    // A failed local update is swallowed as null, so nothing is then sent to the server.
    val updatedItem =
        runCatching {
            PanenLocalStore.updateLocalPanenCardId(
                context = context,
                targetDoc = targetDoc,
                localCardId = localCardIdValue,
            )
        }.getOrNull()
    // Sync runs only when an item was updated and an API client exists; its errors are ignored.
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

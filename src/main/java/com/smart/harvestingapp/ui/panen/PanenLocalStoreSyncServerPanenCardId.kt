package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.util.Log
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Sends the trimmed card_id for a row the server already holds, then merges the server reply into
 * the stored row. Returns null when skipped or on any failure.
 */
suspend fun PanenLocalStore.syncServerPanenCardId(
    context: Context,
    api: ApiService,
    item: HarvestingDto
): HarvestingDto? = withContext(Dispatchers.IO) {
    // Only rows that already exist on the server have a positive id
    val serverId = item.id?.takeIf { it > 0L } ?: return@withContext null
    if (isLocalPanenPending(item)) return@withContext null
    val cardId = item.card_id?.trim().orEmpty()
    if (cardId.isBlank()) return@withContext null

    // Network errors are logged and end in null instead of propagating.
    val response = runCatching {
        api.updatePanen(serverId, mapOf("card_id" to cardId))
    }.onFailure { error ->
        Log.e(
            "PanenSync",
            "syncServerPanenCardId: gagal update card_id untuk panen id=$serverId doc=${item.nodokumen}",
            error
        )
    }.getOrNull() ?: return@withContext null

    if (!response.success || response.data == null) {
        Log.w(
            "PanenSync",
            "syncServerPanenCardId: response tidak sukses untuk panen id=$serverId doc=${item.nodokumen}"
        )
        return@withContext null
    }
    val remote: HarvestingDto = response.data

    mutex.withLock {
        val all = readPanenUnlocked(context).toMutableList()
        // Matches by server id or by normalized document number.
        val idx = all.indexOfFirst {
            (it.id != null && it.id == serverId) ||
                normalizeDoc(it.nodokumen) == normalizeDoc(item.nodokumen)
        }
        // If no local row matches, the server copy is returned and nothing is written.
        if (idx == -1) return@withLock remote
        val merged = enrichHarvestingName(context, mergeUploadedPanen(all[idx], remote))
        all[idx] = merged
        writePanenUnlocked(context, all)
        merged
    }
}

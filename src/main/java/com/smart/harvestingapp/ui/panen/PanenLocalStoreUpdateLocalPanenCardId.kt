package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.HarvestingDto
import kotlinx.coroutines.sync.withLock

/**
 * Returns null for a blank document number or card id, or when no stored row matches.
 */
suspend fun PanenLocalStore.updateLocalPanenCardId(
    context: Context,
    nodokumen: String,
    cardId: String
): HarvestingDto? =
    mutex.withLock {
        val target = normalizeDoc(nodokumen)
        val cleanCardId = cardId.trim()
        if (target.isBlank() || cleanCardId.isBlank()) return@withLock null

        val all = readPanenUnlocked(context).toMutableList()
        val idx = all.indexOfFirst { normalizeDoc(it.nodokumen) == target }
        if (idx == -1) return@withLock null

        val current = all[idx]
        // If the card id is the same after trimming, the row is returned without rewriting the
        // store.
        if (current.card_id?.trim().orEmpty() == cleanCardId) return@withLock current

        val merged = current.copy(card_id = cleanCardId)
        all[idx] = merged
        writePanenUnlocked(context, all)
        merged
    }

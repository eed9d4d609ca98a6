/*
 * Drops cached harvest rows that match the given date and scope and that PanenLocalStore flags as
 * incomplete synced placeholders. The cache is rewritten only if something was removed.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.HarvestingDto

internal suspend fun cleanupInvalidSyncedPanenAction(
    context: Context,
    dateStr: String,
    fcba: String,
    afdeling: String,
    kemandoran: String,
    level: String
): Boolean {
    val cache = PanenLocalStore.readPanenUnlocked(context)
    if (cache.isEmpty()) return false
    // Cached users are loaded once, before the loop, and then passed to every scope match.
    val users = PanenLocalStore.loadCachedUsers(context)
    val cleaned = ArrayList<HarvestingDto>()
    cache.forEach {
        val match = PanenLocalStore.matchesPanenScopeRow(
            item = it,
            tanggal = dateStr.trim(),
            fcba = fcba,
            afdeling = afdeling,
            kemandoran = kemandoran,
            context = context,
            level = level,
            cachedUsers = users
        )
        // A row is removed only when both checks hold, so placeholders outside the scope stay.
        if (!(match && PanenLocalStore.isIncompleteSyncedPanenPlaceholder(it))) {
            cleaned.add(it)
        }
    }
    // Equal sizes mean nothing was dropped, so the write is skipped and false is returned.
    if (cleaned.size == cache.size) return false
    PanenLocalStore.writePanenUnlocked(context, cleaned)
    return true
}

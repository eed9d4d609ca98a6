/*
 * Returns the locally stored harvest rows that match one date and scope, leaving out incomplete
 * synced placeholders. A blank date or an empty store gives an empty list.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.HarvestingDto

internal suspend fun loadLocalPanenForScopeAction(
    dateStr: String,
    context: Context,
    fcba: String,
    afdeling: String,
    kemandoran: String,
    level: String
): List<HarvestingDto> {
    // The date is trimmed once, and that same value is used for the blank check and for every row
    // match.
    val targetDate = dateStr.trim()
    if (targetDate.isBlank()) return emptyList()
    val local = PanenLocalStore.loadLocalPanen(context)
    if (local.isEmpty()) return emptyList()
    // Users are loaded once and shared by every row test inside the filter.
    val users = PanenLocalStore.loadCachedUsers(context)
    return local.asSequence().filter { row ->
        PanenLocalStore.matchesPanenScopeRow(
            item = row,
            tanggal = targetDate,
            fcba = fcba,
            afdeling = afdeling,
            kemandoran = kemandoran,
            context = context,
            level = level,
            cachedUsers = users
        ) && !PanenLocalStore.isIncompleteSyncedPanenPlaceholder(row)
    }.toList()
}

package com.smart.harvestingapp.ui.panen

import android.content.Context

import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.UserDto

/**
 * Reconcile satu tanggal eksplisit dengan [remoteList], simpan hasilnya,
 * lalu kembalikan baris yang cocok dengan scope.
 */
internal suspend fun reconcilePanenForDateScope(
    context: Context,
    dateStr: String,
    fcba: String?,
    afdeling: String?,
    kemandoran: String?,
    remoteList: List<HarvestingDto>,
    level: String
): List<HarvestingDto> {
    val local = PanenLocalStore.readPanenUnlocked(context).toMutableList()
    val merged = PanenLocalStore.reconcileAndMergeInternal(
        context, local, dateStr, fcba, afdeling, kemandoran, remoteList, emptyList()
    )
    // The whole merged list is written, not just the scoped rows, so rows for other dates and
    // scopes stay stored.
    PanenLocalStore.writePanenUnlocked(context, merged)
    val users: List<UserDto> = PanenLocalStore.loadCachedUsers(context)
    // Only the returned value is narrowed to this date and scope.
    return merged.filter { r ->
        PanenLocalStore.matchesPanenScopeRow(r, dateStr.trim(), fcba, afdeling, kemandoran, context, level, users)
    }
}

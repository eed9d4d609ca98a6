package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore

internal suspend fun syncPanenTask(
    context: Context,
    sessionStore: SessionStore,
    api: ApiService,
    date: String,
    fcba: String,
    afd: String,
    kemandoran: String,
    selectedKemandoranFilter: String,
    isKrtLike: Boolean,
    isAstLike: Boolean,
    isMgr: Boolean,
    kemandoranRaw: String,
    strictKemandoranOnly: Boolean,
    level: String,
): List<HarvestingDto> {
    // Any failure is swallowed and becomes an empty list, so callers cannot tell a failed sync
    // from one with no data.
    return runCatching {
        // Filter kemandoran: pilihan user, atau kemandoran sesi untuk level selain KRT/asisten/manager
        val kemandoranFilter = if (selectedKemandoranFilter.isNotBlank()) {
            // A filter the user picked always wins, whatever the level.
            selectedKemandoranFilter
        } else if (!isKrtLike && !isAstLike && !isMgr) {
            kemandoranRaw
        } else {
            ""
        }
        PanenLocalStore.performFullSync(
            context,
            sessionStore,
            api,
            date,
            fcba,
            afd,
            kemandoran,
            kemandoranFilter,
            strictKemandoranOnly,
            level,
        )
    }.getOrNull() ?: emptyList()
}

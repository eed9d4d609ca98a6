/*
 * Two sync entry points. panenSyncTask passes its twenty-four arguments unchanged to
 * panenScreenSync. syncPanenTask chooses a kemandoran filter from the explicit selection and the
 * role flags, then runs PanenLocalStore.performFullSync. Any failure in that path becomes an empty
 * list instead of an exception.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore

import kotlin.Pair

/**
 * Arguments are positional and context is thirteenth here, so this order must keep matching
 * panenScreenSync's parameter order.
 */
suspend fun panenSyncTask(
    sessionStore: SessionStore,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    showPruneAlert: MutableState<Boolean>,
    error: MutableState<String?>,
    isSyncing: MutableState<Boolean>,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
    context: Context,
    api: ApiService,
    isLoading: MutableState<Boolean>,
    isReportLoaded: MutableState<Boolean>,
    latestLoadRequestId: MutableState<Long>,
    visibleScopeKey: MutableState<String?>,
    isChecking: MutableState<Boolean>,
    list: MutableState<List<HarvestingDto>>,
    pendingBusyRefresh: MutableState<Boolean>,
    afdelingList: MutableState<List<String>>,
    kemandoranList: MutableState<List<String>>,
    messageDialog: MutableState<Pair<String, String>?>,
) = panenScreenSync(
    sessionStore, startDate, endDate, showPruneAlert, error, isSyncing,
    selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, selectedKemandoran,
    context, api, isLoading, isReportLoaded, latestLoadRequestId, visibleScopeKey,
    isChecking, list, pendingBusyRefresh, afdelingList, kemandoranList, messageDialog,
)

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
    // runCatching turns any exception into null, and the elvis also covers a null result. Either
    // way the caller gets an empty list, so a failed sync looks the same as one that returned
    // nothing.
    return runCatching {
        // Filter kemandoran: pilihan user, atau kemandoran sesi untuk level selain KRT/asisten/manager
        val kemandoranFilter = if (selectedKemandoranFilter.isNotBlank()) {
            // A non-blank selection always wins, even for a manager. For example, selection "K2"
            // gives the filter "K2".
            selectedKemandoranFilter
        } else if (!isKrtLike && !isAstLike && !isMgr) {
            // With a blank selection, only roles that are not KRT-like, AST-like or manager fall
            // back to kemandoranRaw. A manager with a blank selection gets an empty filter.
            kemandoranRaw
        } else {
            ""
        }
        // Both the kemandoran argument and the derived filter are passed, so the store gets them
        // as separate values.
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

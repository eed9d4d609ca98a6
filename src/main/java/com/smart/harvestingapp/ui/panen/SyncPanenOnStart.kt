/*
 * Runs the panen screen sync by passing every state holder it receives, along with the API
 * service, session store and context, to panenScreenSync. The final argument is fixed to true. It
 * holds no state and adds no guard of its own, so unlike the afdeling and kemandoran loaders it
 * runs whatever any initialization flag holds.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore

suspend fun syncPanenOnStart(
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
    messageDialog: MutableState<Pair<String, String>?>
) {
    // The arguments are positional and many share a type, such as the several MutableState<String>
    // and MutableState<Boolean> holders, so a swapped pair here would still compile. Keep this
    // order matched to panenScreenSync's parameters.
    panenScreenSync(sessionStore,
        startDate,
        endDate,
        showPruneAlert,
        error,
        isSyncing,
        selectedKebun,
        sessionFcba,
        userLevel,
        selectedAfdeling,
        sessionAfdeling,
        selectedKemandoran,
        context,
        api,
        isLoading,
        isReportLoaded,
        latestLoadRequestId,
        visibleScopeKey,
        isChecking,
        list,
        pendingBusyRefresh,
        afdelingList,
        kemandoranList,
        messageDialog,
        true)
}

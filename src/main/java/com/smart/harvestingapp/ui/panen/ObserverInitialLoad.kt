/*
 * Starts the panen screen load only when the screen has already been initialized, and does nothing
 * otherwise. It passes its shared state holders to panenScreenLoad unchanged and adds one fixed
 * option, so that call decides what is loaded and which states change.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.HarvestingDto

/**
 * Of all these state holders, the function itself reads only isInitialized, and the rest are
 * forwarded as they are.
 */
suspend fun observerInitialLoad(
    isInitialized: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isReportLoaded: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    latestLoadRequestId: MutableState<Long>,
    visibleScopeKey: MutableState<String?>,
    isSyncing: MutableState<Boolean>,
    isChecking: MutableState<Boolean>,
    context: Context,
    list: MutableState<List<HarvestingDto>>,
    pendingBusyRefresh: MutableState<Boolean>
) {
    // While isInitialized is false, the call returns without loading anything or touching any
    // state.
    if (isInitialized.value) {
        // useTriggeredLocalReload is the only argument that does not come from this function's
        // parameters, and it is always passed as true here.
        panenScreenLoad(
            isLoading = isLoading,
            isReportLoaded = isReportLoaded,
            error = error,
            selectedKebun = selectedKebun,
            sessionFcba = sessionFcba,
            userLevel = userLevel,
            selectedAfdeling = selectedAfdeling,
            sessionAfdeling = sessionAfdeling,
            selectedKemandoran = selectedKemandoran,
            startDate = startDate,
            endDate = endDate,
            latestLoadRequestId = latestLoadRequestId,
            visibleScopeKey = visibleScopeKey,
            isSyncing = isSyncing,
            isChecking = isChecking,
            context = context,
            list = list,
            pendingBusyRefresh = pendingBusyRefresh,
            useTriggeredLocalReload = true
        )
    }
}

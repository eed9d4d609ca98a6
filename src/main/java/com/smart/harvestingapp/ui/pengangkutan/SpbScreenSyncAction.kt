package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore

// Coroutine body launched by the SPB screen to run its sync step.
internal suspend fun syncSpb(
    sessionStore: SessionStore,
    context: Context,
    api: ApiService,
    isSyncing: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedKebun: MutableState<String?>,
    selectedAfdeling: MutableState<String?>,
    startDate: MutableState<Long?>,
    endDate: MutableState<Long?>,
    list: MutableState<List<PengangkutanDto>>,
    totalSpb: MutableIntState,
    pendingSpb: MutableIntState,
    selesaiSpb: MutableIntState,
    localPendingCount: MutableIntState,
    messageDialog: MutableState<Pair<String, String>?>,
): Unit =
    com.smart.harvestingapp.ui.pengangkutan.sync(
        sessionStore = sessionStore,
        context = context,
        api = api,
        isSyncing = isSyncing,
        error = error,
        selectedKebun = selectedKebun,
        selectedAfdeling = selectedAfdeling,
        startDate = startDate,
        endDate = endDate,
        list = list,
        totalSpb = totalSpb,
        pendingSpb = pendingSpb,
        selesaiSpb = selesaiSpb,
        localPendingCount = localPendingCount,
        messageDialog = messageDialog,
    )

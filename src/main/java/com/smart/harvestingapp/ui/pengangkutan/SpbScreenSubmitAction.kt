package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel

// Coroutine body launched by the SPB screen to run its submit step.
internal suspend fun submitSpb(
    context: Context,
    targetNoPengangkutan: MutableState<String>,
    list: MutableState<List<PengangkutanDto>>,
    selectedId: MutableState<Long?>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    etdText: MutableState<String>,
    spbNo: MutableState<String>,
    vm: FormPengangkutanViewModel,
    activeSpbSummary: MutableState<com.smart.harvestingapp.ui.pengangkutan.viewmodel.PreSubmitSummary?>,
    activeSpbItems: MutableState<List<PengangkutanDto>>,
    showInputForm: MutableState<Boolean>,
    sessionStore: SessionStore,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedKebun: MutableState<String?>,
    selectedAfdeling: MutableState<String?>,
    startDate: MutableState<Long?>,
    endDate: MutableState<Long?>,
    animateContent: MutableState<Boolean>,
    totalSpb: MutableIntState,
    pendingSpb: MutableIntState,
    selesaiSpb: MutableIntState,
    localPendingCount: MutableIntState,
    api: ApiService,
): Unit =
    com.smart.harvestingapp.ui.pengangkutan.submit(
        context = context,
        targetNoPengangkutan = targetNoPengangkutan,
        list = list,
        selectedId = selectedId,
        error = error,
        isLoading = isLoading,
        etdText = etdText,
        spbNo = spbNo,
        vm = vm,
        activeSpbSummary = activeSpbSummary,
        activeSpbItems = activeSpbItems,
        showInputForm = showInputForm,
        sessionStore = sessionStore,
        scope = scope,
        selectedKebun = selectedKebun,
        selectedAfdeling = selectedAfdeling,
        startDate = startDate,
        endDate = endDate,
        animateContent = animateContent,
        totalSpb = totalSpb,
        pendingSpb = pendingSpb,
        selesaiSpb = selesaiSpb,
        localPendingCount = localPendingCount,
        api = api,
    )

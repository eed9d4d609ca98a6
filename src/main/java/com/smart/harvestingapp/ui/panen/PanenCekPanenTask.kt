/*
 * Exposes panenScreenCekPanen as a top-level suspend function. It passes all sixteen arguments
 * straight through, in the same order.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.session.SessionStore

/**
 * The MutableState arguments are the caller's own holders, so any value panenScreenCekPanen stores
 * in them is seen directly by the caller. The return type is inferred from panenScreenCekPanen.
 */
suspend fun panenCekPanenTask(
    context: Context,
    sessionStore: SessionStore,
    startDate: MutableState<Long>,
    showPruneAlert: MutableState<Boolean>,
    cekPanenDialogState: MutableState<CekPanenDialogData?>,
    error: MutableState<String?>,
    checkPanenConfirmDialog: MutableState<CekPanenDialogData?>,
    isChecking: MutableState<Boolean>,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
    isSyncing: MutableState<Boolean>,
    api: ApiService,
) = panenScreenCekPanen(
    context, sessionStore, startDate, showPruneAlert, cekPanenDialogState, error,
    checkPanenConfirmDialog, isChecking, selectedKebun, sessionFcba, userLevel,
    selectedAfdeling, sessionAfdeling, selectedKemandoran, isSyncing, api,
)

/*
 * Runs the afdeling load and then the kemandoran load, skipping both while the initialization flag
 * is false. Both loads share the kebun, session, user-level and date-range state, and each gets
 * its own list holder.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadAfdelingAndKemandoran(
    isInitialized: MutableState<Boolean>,
    context: Context,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    afdelingList: MutableState<List<String>>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    kemandoranList: MutableState<List<String>>
) {
    if (!isInitialized.value) return

    // Both are suspend calls, so the kemandoran load starts only after this one returns.
    loadAfdelingList(context, selectedKebun, sessionFcba, userLevel, startDate, endDate, afdelingList)

    loadKemandoranList(
        context,
        selectedKebun,
        sessionFcba,
        userLevel,
        selectedAfdeling,
        sessionAfdeling,
        startDate,
        endDate,
        kemandoranList
    )
}

/*
 * Runs only the kemandoran load, without the afdeling load, and only while the initialization flag
 * is true.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadKemandoranWhenInitialized(
    isInitialized: MutableState<Boolean>,
    context: Context,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    kemandoranList: MutableState<List<String>>
) {
    // When the flag is false the function returns without touching kemandoranList. The arguments
    // go in the same order as in the combined loader.
    if (isInitialized.value) {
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
}

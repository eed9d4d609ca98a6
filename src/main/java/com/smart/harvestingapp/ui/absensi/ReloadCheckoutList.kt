package com.smart.harvestingapp.ui.absensi

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Forwards every argument unchanged and in the same order to absensiCheckoutListScreenReload,
 * adding no logic of its own.
 */
private suspend fun reloadCheckoutList(
    context: Context,
    fcbaState: androidx.compose.runtime.State<String>,
    levelState: androidx.compose.runtime.State<String>,
    afdelingState: androidx.compose.runtime.State<String>,
    gangState: androidx.compose.runtime.State<String>,
    selectedDate: MutableState<String>,
    searchQuery: MutableState<String>,
    items: MutableState<List<Map<String, Any?>>>
) {
    absensiCheckoutListScreenReload(
        context,
        fcbaState,
        levelState,
        afdelingState,
        gangState,
        selectedDate,
        searchQuery,
        items
    )
}

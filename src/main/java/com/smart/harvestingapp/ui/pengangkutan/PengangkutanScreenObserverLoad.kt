/*
 * Wraps load for the screen. It passes the session, context, coroutine scope, state holders and
 * API through unchanged, and fixes the final argument to true.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore

suspend fun pengangkutanLoad(
    sessionStore: SessionStore,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedKebun: MutableState<String?>,
    selectedAfdeling: MutableState<String?>,
    startDate: MutableState<Long?>,
    endDate: MutableState<Long?>,
    list: MutableState<List<PengangkutanDto>>,
    api: ApiService
) {
    // Callers of this wrapper cannot choose the trailing flag, because it is always true here.
    load(sessionStore, context, scope, isLoading, error, selectedKebun, selectedAfdeling, startDate, endDate, list, api, true)
}

/*
 * Forwards a sync request from the screen to sync. It passes the session, context, API and the
 * mutable screen states unchanged, including isSyncing and messageDialog.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore

suspend fun pengangkutanSync(
    sessionStore: SessionStore,
    context: android.content.Context,
    api: ApiService,
    error: MutableState<String?>,
    isSyncing: MutableState<Boolean>,
    selectedKebun: MutableState<String?>,
    selectedAfdeling: MutableState<String?>,
    startDate: MutableState<Long?>,
    endDate: MutableState<Long?>,
    list: MutableState<List<PengangkutanDto>>,
    messageDialog: MutableState<Pair<String, String>?>
) {
    // The argument order differs from pengangkutanLoad: api comes third, and no coroutine scope or
    // extra flag is passed.
    sync(sessionStore, context, api, error, isSyncing, selectedKebun, selectedAfdeling, startDate, endDate, list, messageDialog)
}

package com.smart.harvestingapp.ui.tph

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.session.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun syncPendingAndReload(
    context: Context,
    api: ApiService,
    scope: CoroutineScope,
    sessionStore: SessionStore,
    isSavingForm: MutableState<Boolean>,
    isLoadingList: MutableState<Boolean>,
    listError: MutableState<String>,
    localTphList: MutableState<List<LocalTphItem>>,
    sessionFcba: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    username: MutableState<String>,
    formFcba: MutableState<String>,
    tphList: MutableState<List<TphDto>>
) {
    isSavingForm.value = true
    Toast.makeText(context, "Sinkronisasi sedang berjalan...", Toast.LENGTH_SHORT).show()
    // Only the sync runs on the IO dispatcher; the toasts and state writes stay on the caller's
    // context, since Toast needs a Looper thread.
    val success = withContext(Dispatchers.IO) { TphLocalStore.syncPendingLocalTphs(context, api) }
    isSavingForm.value = false
    if (success) {
        Toast.makeText(context, "Semua data lokal berhasil disinkronkan!", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Beberapa data lokal gagal disinkronkan. Periksa internet.", Toast.LENGTH_LONG).show()
    }
    // Reloads whether or not the sync succeeded, so the list shows both the items that synced and
    // those still pending.
    loadLocalCachedTph(
        scope = scope,
        context = context,
        sessionStore = sessionStore,
        isLoadingList = isLoadingList,
        listError = listError,
        localTphList = localTphList,
        sessionFcba = sessionFcba,
        sessionAfdeling = sessionAfdeling,
        username = username,
        formFcba = formFcba,
        tphList = tphList
    )
}

/*
 * Deletes a TPH on the server, then brings local state in line with the deletion. The API call
 * runs on the IO dispatcher. A failed response shows the server's error text, or a fixed fallback,
 * and returns without touching local data. A successful response removes the cached remote copy
 * and the local mirror, clears the form if it was editing that TPH, and reloads the cached list.
 * The loading flag is set first and cleared in finally, so it resets on early return and also if
 * the call throws.
 */
package com.smart.harvestingapp.ui.tph

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.session.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteTphOnServer(
    target: TphDto,
    context: Context,
    isLoadingList: MutableState<Boolean>,
    api: ApiService,
    editingServerId: MutableState<Long?>,
    editingLocalId: MutableState<Long?>,
    inputTph: MutableState<String>,
    sessionFcba: MutableState<String>,
    formFcba: MutableState<String>,
    inputAncak: MutableState<String>,
    inputTahunTanam: MutableState<String>,
    inputHa: MutableState<String>,
    inputBjr: MutableState<String>,
    selectedTypeTph: MutableState<String>,
    inputStatus: MutableState<String>,
    autoBlok: MutableState<String>,
    autoAfdeling: MutableState<String>,
    selectedLatitude: MutableDoubleState,
    selectedLongitude: MutableDoubleState,
    locationMessage: MutableState<String>,
    scope: CoroutineScope,
    sessionStore: SessionStore,
    listError: MutableState<String>,
    localTphList: MutableState<List<LocalTphItem>>,
    sessionAfdeling: MutableState<String>,
    username: MutableState<String>,
    tphList: MutableState<List<TphDto>>
) {
    isLoadingList.value = true
    try {
        val response = withContext(Dispatchers.IO) { api.deleteTph(target.id) }
        if (!response.isSuccessful) {
            // The error body is read once; a missing or blank body falls back to the default
            // message.
            val msg = response.errorBody()?.string()?.takeIf { it.isNotBlank() }
                ?: "Gagal menghapus data TPH dari server."
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            return
        }

        // Drop the cached copy and the local mirror of the deleted TPH.
        withContext(Dispatchers.IO) {
            // The cache entry is matched by id plus fcba, afdeling, fieldcode and notph; null
            // fields are passed as empty strings.
            TphLocalStore.removeCachedRemoteTph(
                context,
                target.id,
                target.fcba.orEmpty(),
                target.afdeling.orEmpty(),
                target.fieldcode.orEmpty(),
                target.notph.orEmpty()
            )
            TphLocalStore.removeLocalMirror(context, target.id)
        }

        // The form is reset only when it holds the deleted server record, so an edit of a
        // different TPH is kept.
        if (editingServerId.value == target.id) {
            resetForm(editingLocalId, editingServerId, inputTph, sessionFcba, formFcba,
                inputAncak, inputTahunTanam, inputHa, inputBjr, selectedTypeTph, inputStatus, autoBlok,
                autoAfdeling, selectedLatitude, selectedLongitude, locationMessage)
        }

        Toast.makeText(context, "Data TPH berhasil dihapus dari server.", Toast.LENGTH_SHORT).show()
        // Reloads only after both local removals, so the refreshed list no longer shows the
        // deleted TPH.
        loadLocalCachedTph(scope, context, sessionStore, isLoadingList, listError, localTphList, sessionFcba, sessionAfdeling, username, formFcba, tphList)
    } finally {
        isLoadingList.value = false
    }
}

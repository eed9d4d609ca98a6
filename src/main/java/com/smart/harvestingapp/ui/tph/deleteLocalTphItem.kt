/*
 * Deletes one locally stored TPH entry and brings the screen state back in line. Entries whose
 * sync status is "Synced" are refused with a toast and left untouched. Otherwise, the entry is
 * removed from TphLocalStore by its local id. The form is cleared only if that same entry is open
 * for editing. The local list is then reloaded through loadLocalCachedTph, using the shared
 * session and list states passed in.
 */
package com.smart.harvestingapp.ui.tph

import android.content.Context
import android.widget.Toast
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.CoroutineScope

suspend fun deleteLocalTphItem(
    item: LocalTphItem,
    context: Context,
    editingLocalId: androidx.compose.runtime.MutableState<Long?>,
    editingServerId: androidx.compose.runtime.MutableState<Long?>,
    inputTph: androidx.compose.runtime.MutableState<String>,
    sessionFcba: androidx.compose.runtime.MutableState<String>,
    formFcba: androidx.compose.runtime.MutableState<String>,
    inputAncak: androidx.compose.runtime.MutableState<String>,
    inputTahunTanam: androidx.compose.runtime.MutableState<String>,
    inputHa: androidx.compose.runtime.MutableState<String>,
    inputBjr: androidx.compose.runtime.MutableState<String>,
    selectedTypeTph: androidx.compose.runtime.MutableState<String>,
    inputStatus: androidx.compose.runtime.MutableState<String>,
    autoBlok: androidx.compose.runtime.MutableState<String>,
    autoAfdeling: androidx.compose.runtime.MutableState<String>,
    selectedLatitude: androidx.compose.runtime.MutableDoubleState,
    selectedLongitude: androidx.compose.runtime.MutableDoubleState,
    locationMessage: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    sessionStore: SessionStore,
    isLoadingList: androidx.compose.runtime.MutableState<Boolean>,
    listError: androidx.compose.runtime.MutableState<String>,
    localTphList: androidx.compose.runtime.MutableState<List<LocalTphItem>>,
    sessionAfdeling: androidx.compose.runtime.MutableState<String>,
    username: androidx.compose.runtime.MutableState<String>,
    tphList: androidx.compose.runtime.MutableState<List<TphDto>>
) {
    // The comparison is exact and case-sensitive, so any other status value, including an empty
    // one, lets the deletion go ahead.
    if (item.syncStatus == "Synced") {
        Toast.makeText(
            context,
            "Data yang sudah tersinkron tidak dapat dihapus dari menu lokal.",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // The store is changed before the list is reloaded at the end, so the reload runs after the
    // entry has been removed.
    TphLocalStore.deleteLocalTph(context, item.localId)
    // Clears every form field only when the deleted entry is the one being edited. For example, if
    // entry 5 is being edited and entry 5 is deleted, the form is reset; deleting entry 7 leaves
    // the form as it was.
    if (editingLocalId.value == item.localId) {
        resetForm(
            editingLocalId,
            editingServerId,
            inputTph,
            sessionFcba,
            formFcba,
            inputAncak,
            inputTahunTanam,
            inputHa,
            inputBjr,
            selectedTypeTph,
            inputStatus,
            autoBlok,
            autoAfdeling,
            selectedLatitude,
            selectedLongitude,
            locationMessage
        )
    }
    Toast.makeText(context, "Data TPH lokal berhasil dihapus.", Toast.LENGTH_SHORT).show()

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

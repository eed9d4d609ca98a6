/*
 * Saves the TPH entry form held in Compose state, taking one of two paths depending on whether a
 * server id is being edited. With no server id, the entry is first written to the local store as
 * Pending. A single create request is then tried on the IO dispatcher, and a background sync is
 * enqueued whatever the result. After that the form is reset and the cached list is reloaded. With
 * a server id, the update goes to the server first, and the local store is written only after a
 * successful response. isSavingForm stays true for the whole call and is cleared in finally,
 * including after early returns and thrown exceptions.
 */
package com.smart.harvestingapp.ui.tph

import android.widget.Toast
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.NewTphRequest
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.network.TphUpdateRequest
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * dHa and dBjr arrive already parsed, and a null dHa is passed unchanged into the local item and
 * both request types. Toasts and state writes run on the caller's dispatcher, because only the
 * network and store calls are wrapped in Dispatchers.IO.
 */
internal suspend fun saveTphForm(
    dHa: Double?,
    dBjr: Double,
    context: android.content.Context,
    isSavingForm: androidx.compose.runtime.MutableState<Boolean>,
    inputStatus: androidx.compose.runtime.MutableState<String>,
    formFcba: androidx.compose.runtime.MutableState<String>,
    sessionFcba: androidx.compose.runtime.MutableState<String>,
    selectedLatitude: androidx.compose.runtime.MutableDoubleState,
    selectedLongitude: androidx.compose.runtime.MutableDoubleState,
    editingServerId: androidx.compose.runtime.MutableState<Long?>,
    inputTph: androidx.compose.runtime.MutableState<String>,
    autoBlok: androidx.compose.runtime.MutableState<String>,
    inputAncak: androidx.compose.runtime.MutableState<String>,
    autoAfdeling: androidx.compose.runtime.MutableState<String>,
    selectedTypeTph: androidx.compose.runtime.MutableState<String>,
    inputTahunTanam: androidx.compose.runtime.MutableState<String>,
    username: androidx.compose.runtime.MutableState<String>,
    api: ApiService,
    editingLocalId: androidx.compose.runtime.MutableState<Long?>,
    inputHa: androidx.compose.runtime.MutableState<String>,
    inputBjr: androidx.compose.runtime.MutableState<String>,
    locationMessage: androidx.compose.runtime.MutableState<String>,
    selectedTab: androidx.compose.runtime.MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope,
    sessionStore: SessionStore,
    isLoadingList: androidx.compose.runtime.MutableState<Boolean>,
    listError: androidx.compose.runtime.MutableState<String>,
    localTphList: androidx.compose.runtime.MutableState<List<LocalTphItem>>,
    sessionAfdeling: androidx.compose.runtime.MutableState<String>,
    tphList: androidx.compose.runtime.MutableState<List<TphDto>>
) {
    // This is set before the try so that the finally block resets it on every exit, including the
    // return statements and any exception thrown by updateTph.
    isSavingForm.value = true
    try {
        // The normalized value is stored as-is on the local and create path, for example " active
        // " becomes "ACTIVE". The update path instead maps it to "TRUE" or "FALSE": "Y", "TRUE",
        // "ACTIVE" or "1" give "TRUE", and anything else, including blank, gives "FALSE".
        val statusValue = inputStatus.value.trim().uppercase()
        val activeStatuses = setOf("Y", "TRUE", "ACTIVE", "1")
        val cacheStatusValue = if (activeStatuses.contains(statusValue)) "TRUE" else "FALSE"

        // The form value wins unless it is blank after trimming. For example, a form value of "  "
        // with a session value of "F01" resolves to "F01".
        val resolvedFcba = formFcba.value.trim().ifBlank { sessionFcba.value.trim() }
        // Combined as "lat,lon", for example "-1.5,103.2". The local item keeps this whole string
        // in its location field.
        val locationText = "${selectedLatitude.doubleValue},${selectedLongitude.doubleValue}"

        // The id is read once, so the branch choice and the update call use the same value even if
        // the state changes while the function is suspended.
        val currentEditingServerId = editingServerId.value
        if (currentEditingServerId == null) {
            // When a local entry is being edited, its id is kept so the store replaces that entry.
            // Otherwise the current epoch milliseconds become the new local id.
            val finalLocalId = editingLocalId.value ?: System.currentTimeMillis()

            val newLocalTph = LocalTphItem(
                localId = finalLocalId,
                notph = inputTph.value.trim(),
                fieldcode = autoBlok.value.trim(),
                ancakno = inputAncak.value.trim().ifBlank { "-" },
                afdeling = autoAfdeling.value.trim(),
                tahuntanam = inputTahunTanam.value.trim(),
                ha = dHa,
                bjr = dBjr,
                typetph = selectedTypeTph.value,
                fcba = resolvedFcba,
                location = locationText,
                status = statusValue,
                syncStatus = "Pending"
            )

            // editingLocalId decides between replacing an existing local entry and appending a new
            // one.
            if (editingLocalId.value != null) {
                TphLocalStore.updateLocalTph(context, newLocalTph)
            } else {
                TphLocalStore.addLocalTph(context, newLocalTph)
            }

            // The result is true only for a successful HTTP response. A non-success code or any
            // exception gives false, which leaves the stored entry Pending for the scheduled sync.
            val isSyncSuccess = withContext(Dispatchers.IO) {
                val newTphRequest = NewTphRequest(
                    notph = newLocalTph.notph,
                    fieldcode = newLocalTph.fieldcode,
                    ancakno = newLocalTph.ancakno,
                    fcba = newLocalTph.fcba,
                    afdeling = newLocalTph.afdeling,
                    location = newLocalTph.location,
                    typetph = newLocalTph.typetph,
                    status = newLocalTph.status,
                    ha = newLocalTph.ha,
                    bjr = newLocalTph.bjr,
                    tahuntanam = newLocalTph.tahuntanam,
                    perioddate = null,
                    createdby = null
                )

                try {
                    val response = api.createTphData(listOf(newTphRequest))
                    if (response.isSuccessful) {
                        // Only a successful response rewrites the stored entry's sync status; as "Synced"
                        // with its server id, so the background upload doesn't send it again.
                        TphLocalStore.updateLocalTph(context, newLocalTph.copy(syncStatus = "Synced", serverId = response.body()?.data?.firstOrNull()?.id))
                        true
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    false
                }
            }

            // editingLocalId still holds its value at this point, so the message distinguishes an
            // edited entry from a new one. resetForm receives the state only afterwards.
            if (isSyncSuccess) {
                Toast.makeText(context, if (editingLocalId.value != null) "Perubahan TPH berhasil disimpan dan disinkronkan!" else "TPH berhasil disimpan dan disinkronkan ke server!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, if (editingLocalId.value != null) "Perubahan TPH disimpan lokal (Pending Sync)." else "TPH disimpan lokal (Pending Sync).", Toast.LENGTH_LONG).show()
            }
            // The sync is enqueued after both outcomes, so an entry left Pending gets another
            // upload attempt.
            TphSyncScheduler.enqueueOneTime(context)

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
            // Unlike the server-edit path, this path leaves selectedTab unchanged after the list
            // reloads.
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
            // Returning here still runs the finally block, which clears isSavingForm.
            return
        } else {
                // The update request carries the mapped "TRUE"/"FALSE" status rather than the raw
                // input, and updated_by is sent as null when the username is blank.
                val updateRequest = TphUpdateRequest(
                    notph = inputTph.value.trim(),
                    fieldcode = autoBlok.value.trim(),
                    ancakno = inputAncak.value.trim().ifBlank { "-" },
                    fcba = resolvedFcba,
                    afdeling = autoAfdeling.value.trim(),
                    typetph = selectedTypeTph.value,
                    ha = dHa,
                    tahuntanam = inputTahunTanam.value.trim(),
                    bjr = dBjr,
                    status = cacheStatusValue,
                    updated_by = username.value.ifBlank { null },
                    location = locationText
                )

                // Only the network call runs on IO. An exception thrown here is not caught in this
                // function, so it reaches the caller after finally has cleared isSavingForm.
                val response = withContext(Dispatchers.IO) {
                    api.updateTph(currentEditingServerId, updateRequest)
                }

                if (!response.isSuccessful) {
                    // The server's error body is shown when it is not blank, and the fixed message
                    // is used otherwise. Nothing is written locally and the form keeps its values.
                    val errorMessage = response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "Server menolak perubahan data TPH."
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                    return
                }

                // The local copy is refreshed only after the server accepts the update. The
                // request's ha goes into luas, and the server id is passed as the editingLocalId
                // argument.
                withContext(Dispatchers.IO) {
                    TphLocalStore.upsertServerTph(
                        context,
                        TphDto(
                            id = currentEditingServerId,
                            notph = updateRequest.notph,
                            fieldcode = updateRequest.fieldcode,
                            ancakno = updateRequest.ancakno,
                            fcba = updateRequest.fcba,
                            afdeling = updateRequest.afdeling,
                            location = updateRequest.location,
                            typetph = updateRequest.typetph,
                            status = updateRequest.status,
                            luas = updateRequest.ha,
                            bjr = updateRequest.bjr,
                            notes = "Server",
                            tahuntanam = updateRequest.tahuntanam
                        ),
                        editingLocalId = currentEditingServerId
                    )
                }

                Toast.makeText(context, "Perubahan TPH server berhasil disimpan.", Toast.LENGTH_SHORT).show()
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
                // After a successful server edit, the UI switches to tab 0 before the cached list
                // is reloaded.
                selectedTab.intValue = 0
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
    } finally {
        // This is the single place the saving flag is cleared, whichever branch or early return
        // was taken.
        isSavingForm.value = false
    }
}

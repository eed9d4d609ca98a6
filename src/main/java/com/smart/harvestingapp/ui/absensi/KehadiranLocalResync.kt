package com.smart.harvestingapp.ui.absensi

import android.content.Context
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.ApiService
import kotlin.Pair

private suspend fun kehadiranLocalResync(
    context: Context,
    isSyncing: MutableState<Boolean>,
    rowsToReupload: MutableState<List<MutableMap<String, Any?>>>,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
    startDate: MutableState<Long>,
    baseItems: MutableState<List<MutableMap<String, Any?>>>,
    searchQuery: MutableState<String>,
    items: MutableState<List<MutableMap<String, Any?>>>,
    stablePosition: MutableState<String>,
    api: ApiService,
    showPruneAlert: MutableState<Boolean>,
    messageDialog: MutableState<Pair<String, String>?>,
    syncError: MutableState<String?>
) {
    // The flag is cleared in the finally block, so it is reset even when loading, writing or
    // uploading throws.
    setSyncing(isSyncing, true)
    try {
        try {
            val local = loadLocalAttendance(context)
            // Ids that fail to parse are dropped, and the set collapses duplicate rows that share
            // an id.
            val missingIds = rowsToReupload.value.mapNotNull { parseLocalServerId(it["id"]) }.toSet()
            var changed = false
            // Clear the server id of affected rows and reset their dirty flag so they are uploaded again
            for (row in local) {
                val id = parseLocalServerId(row["id"])
                if (id != null && id in missingIds) {
                    row["id"] = null
                    row["dirty"] = false
                    changed = true
                }
            }
            // The file is rewritten only when at least one stored row matched a missing id.
            if (changed) writeLocalAttendance(context, local)
            // The list is rebuilt from the rewritten store before uploading, so the upload sees
            // the cleared ids.
            reloadLocalBase(context, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, selectedKemandoran, startDate, baseItems, searchQuery, items, stablePosition)
            uploadPendingIfAny(context, api, isSyncing, startDate, showPruneAlert, userLevel, messageDialog, syncError, selectedKebun, sessionFcba, selectedAfdeling, sessionAfdeling, selectedKemandoran, baseItems, searchQuery, items, stablePosition, pruneAllowed = true)
        } catch (e: Throwable) {
            // Failures are reported through syncError instead of propagating. A null message gets
            // a fixed fallback text.
            syncError.value = e.message ?: "Terjadi kesalahan saat sync ulang"
        }
    } finally {
        setSyncing(isSyncing, false)
        // This reload runs on both success and failure, so the list always reflects what is on
        // disk.
        reloadLocalBase(context, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, selectedKemandoran, startDate, baseItems, searchQuery, items, stablePosition)
    }
}

/*
 * Gives callers a suspend entry point for repair-and-sync by forwarding the dialog flags, session
 * store, context, API, error and loading state, the kebun/afdeling/mandoran scope and the mismatch
 * list to executeRepairAndSync, passing them along without reading or changing any of them itself.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.session.SessionStore

// Runs the repair-and-sync flow using ApiService and SessionStore.
internal suspend fun runRepairAndSync(
    showInconsistencyConfirmDialog: MutableState<Boolean>,
    sessionStore: SessionStore,
    cekAbsensiDialogState: MutableState<CekAbsensiDialogData?>,
    context: Context,
    api: ApiService,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    kebun: State<String?>,
    afdeling: State<String?>,
    mandoran: State<String?>,
    mismatchingListForSync: MutableState<List<Map<String, Any?>>?>
) {
    // Suspends in the caller's coroutine until executeRepairAndSync returns; no exception is
    // caught here.
    executeRepairAndSync(
        showInconsistencyConfirmDialog,
        sessionStore,
        cekAbsensiDialogState,
        context,
        api,
        error,
        isLoading,
        kebun,
        afdeling,
        mandoran,
        mismatchingListForSync
    )
}

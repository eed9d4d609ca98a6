package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.HarvestingDto

/**
 * Helper function untuk menyimpan draft setelah NFC database berhasil.
 */
private suspend fun saveDraftToNfcAndLocal(
    pendingDraft: HarvestingDto,
    localCardIdValue: String,
    context: Context,
    savedNodokumen: MutableState<String>,
    savedTanggal: MutableState<String>,
    savedDraftId: MutableState<Long?>,
    pendingNfcDraft: MutableState<HarvestingDto?>,
    pendingDraftForAction: MutableState<HarvestingDto?>,
    closeAfterNfcDialog: MutableState<Boolean>,
) {
    // The card id is attached before persisting, so the stored draft carries the same value that
    // was written to NFC.
    val draftWithCardId = pendingDraft.copy(localCardId = localCardIdValue)
    // Any exception from the local save is caught and shown as a long toast instead of
    // propagating.
    runCatching {
        persistDraftToLocal(
            context = context,
            savedNodokumen = savedNodokumen,
            savedTanggal = savedTanggal,
            savedDraftId = savedDraftId,
            draftToStore = draftWithCardId,
        )
    }.onSuccess {
        // The pending drafts are cleared and the dialog is closed only after a successful save; on
        // failure they stay set.
        pendingNfcDraft.value = null
        pendingDraftForAction.value = null
        closeAfterNfcDialog.value = true
        Toast.makeText(
            context,
            "Data disimpan ke NFC dan lokal, sync berjalan di background",
            Toast.LENGTH_SHORT,
        ).show()
    }.onFailure { error ->
        Toast.makeText(
            context,
            "NFC berhasil, tapi simpan lokal gagal: ${error.localizedMessage}",
            Toast.LENGTH_LONG,
        ).show()
    }
}

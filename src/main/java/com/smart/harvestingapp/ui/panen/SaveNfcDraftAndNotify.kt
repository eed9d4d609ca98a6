/*
 * Attaches the card id to a pending harvesting draft, saves it locally through
 * persistDraftToLocal, and reports the outcome with a toast. On success it clears both
 * pending-draft states and sets closeAfterNfcDialog. On failure those states are left as they
 * were.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.HarvestingDto

internal suspend fun saveNfcDraftAndNotify(
    pendingDraft: HarvestingDto,
    localCardIdValue: String,
    context: Context,
    savedNodokumen: MutableState<String>,
    savedTanggal: MutableState<String>,
    savedDraftId: MutableState<Long?>,
    pendingNfcDraft: MutableState<HarvestingDto?>,
    pendingDraftForAction: MutableState<HarvestingDto?>,
    closeAfterNfcDialog: MutableState<Boolean>
) {
    // Only this copy carries card_id; pendingDraft itself is not modified.
    val payloadWithCard = pendingDraft.copy(card_id = localCardIdValue)
    // Any exception from persistDraftToLocal is caught here and handled in onFailure instead of
    // reaching the caller.
    runCatching {
        persistDraftToLocal(
            context = context,
            savedNodokumen = savedNodokumen,
            savedTanggal = savedTanggal,
            savedDraftId = savedDraftId,
            draft = payloadWithCard
        )
    }.onSuccess {
        pendingNfcDraft.value = null
        pendingDraftForAction.value = null
        closeAfterNfcDialog.value = true
        Toast.makeText(context, "Data disimpan ke NFC dan lokal, sync berjalan di background", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(context, "NFC berhasil, tapi simpan lokal gagal: ${error.localizedMessage}", Toast.LENGTH_LONG).show()
    }
}

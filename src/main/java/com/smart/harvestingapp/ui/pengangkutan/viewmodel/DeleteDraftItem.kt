package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.content.Context
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore

suspend fun FormPengangkutanViewModel.deleteDraftItem(context: Context, noDokumen: String) {
    // Trimmed, lowercased key, so " ABC " and "abc" count as the same document.
    val key = noDokumen.trim().lowercase()
    existingDraftDocumentNumbers.removeAll { it.trim().lowercase() == key }
    sessionDraftItems.removeAll { it.nodokumen?.trim()?.lowercase() == key }

    val drafts = PengangkutanDraftStore.loadDrafts(context).toMutableList()
    // The store only loses entries of the current draft, while both in-memory lists lose every
    // match.
    val removed = drafts.removeAll {
        it.nodokumen?.trim()?.lowercase() == key && it.nopengangkutan == currentDraftId
    }
    if (removed) {
        PengangkutanDraftStore.saveDrafts(context, drafts)
    }
}

package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    val locations: SnapshotStateList<LocationData> = mutableStateListOf()
    val vehicles: SnapshotStateList<VehicleData> = mutableStateListOf()
    val tkbmList: SnapshotStateList<TkbmData> = mutableStateListOf()

    var currentDraftId: String? by mutableStateOf(null)

    val scannedItems: SnapshotStateList<HarvestData> = mutableStateListOf()

    val existingDraftDocumentNumbers: SnapshotStateList<String> = mutableStateListOf()
    val sessionDraftItems: SnapshotStateList<PengangkutanDto> = mutableStateListOf()

    // Local records matching the last rejected scan
    val localDuplicateItems: SnapshotStateList<PengangkutanDto> = mutableStateListOf()

    // Enum for scan validation result
    enum class ScanValidationResult {
        SUCCESS,
        DUPLICATE_IN_DRAFT,
        DUPLICATE_IN_LOCAL,
        INVALID
    }

    suspend fun validateAndAddScannedItem(harvest: HarvestData, context: android.content.Context): ScanValidationResult {
        // Document numbers are compared trimmed and lowercased, so " AB1" and "ab1" count as the
        // same. A null number, or one that is blank after trimming, is INVALID.
        val newDoc = harvest.noDokumen?.trim()?.lowercase() ?: return ScanValidationResult.INVALID
        if (newDoc.isBlank()) return ScanValidationResult.INVALID

        // 1. Check in current scannedItems (from scan scanner)
        val isDuplicateInScanned = scannedItems.any { it.noDokumen?.trim()?.lowercase() == newDoc }

        // 2. Check in saved drafts
        val allDrafts = PengangkutanDraftStore.loadDrafts(context)
        val isDuplicateInDraft = allDrafts.any { it.nodokumen?.trim()?.lowercase() == newDoc }
        // A match among the current scans is also reported as DUPLICATE_IN_DRAFT. Drafts are
        // checked before local records, so a number found in both gives the draft result.
        if (isDuplicateInScanned || isDuplicateInDraft) {
            return ScanValidationResult.DUPLICATE_IN_DRAFT
        }

        // 3. Check in local records
        val localItems = PengangkutanLocalStore.loadLocal(context)
        val localDuplicates = localItems.filter { it.nodokumen?.trim()?.lowercase() == newDoc }
        // localDuplicateItems is replaced only on a local hit. Other results leave the previous
        // matches in place.
        if (localDuplicates.isNotEmpty()) {
            localDuplicateItems.clear()
            localDuplicateItems.addAll(localDuplicates)
            return ScanValidationResult.DUPLICATE_IN_LOCAL
        }

        // All checks passed, add to scannedItems
        scannedItems.add(harvest)
        return ScanValidationResult.SUCCESS
    }

    fun addScannedItem(harvest: HarvestData): Boolean {
        // Unlike validateAndAddScannedItem, this compares raw numbers, with no trimming or case
        // folding.
        if (scannedItems.any { it.noDokumen == harvest.noDokumen } ||
            existingDraftDocumentNumbers.contains(harvest.noDokumen)
        ) return false
        scannedItems.add(harvest); return true
    }

    fun deleteDraftItem(context: Context, noDokumen: String): Job = viewModelScope.launch {
        val updated = PengangkutanDraftStore.deleteDraftItem(context, noDokumen)
        // currentDraftId is read after the store deletion completes.
        val groupDocId = currentDraftId

        if (groupDocId != null) {
            val groupedDraft = updated.find { it.nodokumen == groupDocId }

            // The grouped draft is the one whose nodokumen equals currentDraftId. While it still
            // exists, the known numbers and session list are rebuilt from its details.
            if (groupedDraft != null) {
                existingDraftDocumentNumbers.clear()
                existingDraftDocumentNumbers.addAll(groupedDraft.details.mapNotNull { it.noDokumen })
                sessionDraftItems.clear()
                sessionDraftItems.addAll(listOf(groupedDraft))
            } else {
                // If the grouped draft is gone, the form is cleared as in resetForm, except
                // localDuplicateItems.
                currentDraftId = null
                setSelectedType("")
                locations.clear()
                vehicles.clear()
                tkbmList.clear()
                scannedItems.clear()
                existingDraftDocumentNumbers.clear()
                sessionDraftItems.clear()
            }
        }
    }

    fun deleteLocalItem(context: Context, item: PengangkutanDto): Job = viewModelScope.launch {
        // Remove from localDuplicateItems
        localDuplicateItems.remove(item)

        // Delete from local storage
        PengangkutanLocalStore.removeFromLocal(context, item)
    }

    /**
     * Unlike the reset in deleteDraftItem, this also clears localDuplicateItems.
     */
    fun resetForm() {
        currentDraftId = null
        setSelectedType("")
        locations.clear()
        vehicles.clear()
        tkbmList.clear()
        scannedItems.clear()
        existingDraftDocumentNumbers.clear()
        sessionDraftItems.clear()
        localDuplicateItems.clear()
    }
}

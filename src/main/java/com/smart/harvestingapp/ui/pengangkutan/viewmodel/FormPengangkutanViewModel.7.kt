package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {
    
    private val locations = mutableStateListOf<LocationData>()
    private val vehicles = mutableStateListOf<VehicleData>()
    private val tkbmList = mutableStateListOf<TkbmData>()
    private val existingDraftDocumentNumbers = mutableStateListOf<String>()
    private val sessionDraftItems = mutableStateListOf<com.smart.harvestingapp.data.network.PengangkutanDto>()

    /**
     * Moves all draft entries of the current draft to local storage under the final
     * transport number, marked as finished, and removes them from the drafts.
     */
    suspend fun finalizeDraft(context: Context, onComplete: () -> Unit) {
        // Without a draft id or matching entries this returns early and onComplete is not called.
        val draftId = currentDraftId ?: return
        val currentDrafts = PengangkutanDraftStore.loadDrafts(context)
            .filter { it.nopengangkutan == draftId }
        
        if (currentDrafts.isEmpty()) return

        existingDraftDocumentNumbers.clear()
        val finalNoPengangkutan = getPlannedNoPengangkutan(context)

        // Every entry gets the same final number and status "Selesai". Entries are written locally
        // before the drafts are rewritten, so if a write throws, the draft entries stay in the
        // draft store.
        currentDrafts.forEach { draft ->
            val finalizedDraft = draft.copy(nopengangkutan = finalNoPengangkutan, status = "Selesai")
            PengangkutanLocalStore.addLocal(context, finalizedDraft)
        }

        // Drafts are read again after the local writes. Only entries with other transport numbers
        // are kept, so the whole draft leaves the store while other drafts are untouched.
        val remainingDrafts = PengangkutanDraftStore.loadDrafts(context)
            .filter { it.nopengangkutan != draftId }
        PengangkutanDraftStore.saveDrafts(context, remainingDrafts)
        
        resetForm()
        onComplete()
    }

    /**
     * Loads the draft entries with the given transport number into the form.
     */
    suspend fun loadDraft(context: Context, draftId: String) {
        val allDrafts = PengangkutanDraftStore.loadDrafts(context)
        val draftItems = allDrafts.filter { it.nopengangkutan == draftId }
        
        // When no entry matches, the form and currentDraftId are left unchanged.
        if (draftItems.isNotEmpty()) {
            val firstItem = draftItems.first()
            currentDraftId = draftId
            existingDraftDocumentNumbers.clear()
            sessionDraftItems.clear()
            
            // Populate our trackers
            draftItems.forEach { item ->
                item.nodokumen?.let { existingDraftDocumentNumbers.add(it) }
                sessionDraftItems.add(item)
            }

            // Populate UI state from the first item (as they share the same header)
            vehicles.clear()
            vehicles.add(
                VehicleData(
                    code = firstItem.kode_kendaraan ?: "",
                    name = firstItem.no_pol ?: firstItem.nama_kendaraan ?: "", 
                    driverName = firstItem.nama_karyawan_driver ?: "",
                    driverCode = firstItem.kode_karyawan_driver ?: ""
                )
            )

            tkbmList.clear()
            // Only slots with a non-blank code are added, in slot order. For example, if tkbm1 and
            // tkbm3 are set, the list holds two entries.
            if (!firstItem.tkbm1.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm1 ?: "", firstItem.nama_tkbm1 ?: ""))
            if (!firstItem.tkbm2.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm2 ?: "", firstItem.nama_tkbm2 ?: ""))
            if (!firstItem.tkbm3.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm3 ?: "", firstItem.nama_tkbm3 ?: ""))
            if (!firstItem.tkbm4.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm4 ?: "", firstItem.nama_tkbm4 ?: ""))
            if (!firstItem.tkbm5.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm5 ?: "", firstItem.nama_tkbm5 ?: ""))

            locations.clear()
            // Id and name both come from pabrik_tujuan. A blank value gives a location that
            // isFormValid does not count.
            locations.add(LocationData(
                id = firstItem.pabrik_tujuan ?: "",
                dropdownLabel = "",
                name = firstItem.pabrik_tujuan ?: "",
                subtitle = ""
            ))
            
            // A null type becomes "", which fails the type check in isFormValid.
            selectedType = firstItem.type_pengangkutan?.toString() ?: ""
        }
    }

    fun isFormValid(): Boolean {
        val hasType = selectedType.isNotBlank()
        val hasRealLocation = locations.any { it.name.isNotBlank() }
        val hasVehicle = vehicles.isNotEmpty()
        val hasTkbm = tkbmList.isNotEmpty()
        
        return hasType && hasRealLocation && hasVehicle && hasTkbm
    }

    fun submitData(onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (isFormValid()) {
            onSuccess()
        } else {
            onError("Data belum lengkap")
        }
    }

    // Caching for field data to speed up lookups
    private var cachedFieldsList: List<Map<String, Any>>? = null
    private suspend fun loadAllFields(context: Context): List<Map<String, Any>> {
        // A set cache skips the load on the IO dispatcher.
        return cachedFieldsList ?: withContext(Dispatchers.IO) {
            MockDataProvider.fetchAllFields(context, this@FormPengangkutanViewModel)
        }
    }

    private var cachedPanenLocalList: List<com.smart.harvestingapp.data.network.HarvestingDto>? = null
    private suspend fun loadAllPanenLocal(context: Context): List<com.smart.harvestingapp.data.network.HarvestingDto> {
        return cachedPanenLocalList ?: withContext(Dispatchers.IO) {
            MockDataProvider.fetchAllPanenLocal(context, this@FormPengangkutanViewModel)
        }
    }

    /**
     * The code is the trimmed text before the first "-". For example, " A12 - 3" gives "A12" and
     * null gives "".
     */
    private fun cleanBlokCode(blok: String?): String {
        val b = blok?.trim() ?: ""
        return if (b.contains("-")) b.substringBefore("-").trim() else b
    }

}

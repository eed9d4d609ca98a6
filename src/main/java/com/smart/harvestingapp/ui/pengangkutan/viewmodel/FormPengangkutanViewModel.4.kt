package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionStore = SessionStore(application)

    // Form State
    val existingDraftDocumentNumbers: SnapshotStateList<String> = mutableStateListOf()

    fun loadPoolTransports(context: Context) {
        viewModelScope.launch {
            // The application context is passed so the coroutine doesn't hold on to the caller's
            // Activity.
            val ctx = context.applicationContext
            loadPoolTransports1(ctx, this@FormPengangkutanViewModel)
        }
    }

    suspend fun getPoolItems(context: Context, noPengangkutan: String): List<PengangkutanDto> {
        return withContext(Dispatchers.IO, getPoolItemsBlock(context, noPengangkutan))
    }

    fun addPoolItemsToCurrentDraft(context: Context, items: List<PengangkutanDto>, onComplete: () -> Unit) {
        viewModelScope.launch {
            // Ensure currentDraftId is not null, generate it if null
            if (currentDraftId == null) {
                val currentDrafts = PengangkutanDraftStore.loadDrafts(context)
                val maxNum = currentDrafts.mapNotNull { 
                    it.nopengangkutan?.removePrefix("DRAF")?.toIntOrNull() 
                }.maxOrNull() ?: 0
                // The new id is the highest numeric suffix among stored "DRAF" ids plus one,
                // padded to two digits: DRAF07 as the highest gives DRAF08, no drafts give DRAF01.
                // Ids whose suffix isn't an integer are ignored.
                currentDraftId = "DRAF${(maxNum + 1).toString().padStart(2, '0')}"
            }
            val draftId = currentDraftId!!

            // Fallback for F_CBA and AFDELING if session is empty
            val activeFcba = sessionStore.fcbaFlow.first() ?: ""
            val activeAfd = sessionStore.afdelingFlow.first() ?: ""
            val keraniNik = sessionStore.idkaryawanFlow.first() ?: ""
            val keraniName = sessionStore.fullnameFlow.first() ?: ""
            
            // Only the first vehicle and location are used. If either list is empty, the driver
            // fields are null and f_kirim is "".
            val driver = vehicles.firstOrNull()
            val location = locations.firstOrNull()
            // A type that isn't an integer falls back to 2.
            val targetType = selectedType.toIntOrNull() ?: 2

            // Each pool item becomes a new draft row: id is reset to 0, nopool is cleared, and the
            // item is stamped with the current local time.
            val newItems = items.map { dto ->
                dto.copy(
                    id = 0L,
                    nopengangkutan = draftId,
                    nopool = "",
                    nodokumen = dto.nodokumen,
                    tanggal = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(java.util.Date()),
                    nikkerani = keraniNik,
                    keraninama = keraniName,
                    nikdriver = driver?.driverNik,
                    namadriver = driver?.driver,
                    nikkeneksi1 = tkbmList.getOrNull(0)?.nik,
                    namakeneksi1 = tkbmList.getOrNull(0)?.name,
                    nikkeneksi2 = tkbmList.getOrNull(1)?.nik,
                    namakeneksi2 = tkbmList.getOrNull(1)?.name,
                    nikkeneksi3 = tkbmList.getOrNull(2)?.nik,
                    namakeneksi3 = tkbmList.getOrNull(2)?.name,
                    nikkeneksi4 = tkbmList.getOrNull(3)?.nik,
                    namakeneksi4 = tkbmList.getOrNull(3)?.name,
                    nikkeneksi5 = tkbmList.getOrNull(4)?.nik,
                    namakeneksi5 = tkbmList.getOrNull(4)?.name,
                    tipe = targetType,
                    kdvhc = driver?.code,
                    kdkend = allVehicleList.find { it.fccode == driver?.code }?.fcname ?: "",
                    fcba = if (activeFcba.isNotBlank()) activeFcba else dto.fcba,
                    f_kirim = location?.fcba ?: "",
                    afdeling = if (activeAfd.isNotBlank()) activeAfd else dto.afdeling,
                    totaljanjang = dto.totaljanjang,
                    output = dto.output,
                    janjangnormal = dto.janjangnormal,
                    brondolan = dto.brondolan,
                    mentah = dto.mentah,
                    abnormal = dto.abnormal,
                    statusdata = "Draft",
                    ncc = "0",
                    tph = dto.tph,
                    fieldcode = dto.fieldcode,
                    platno = driver?.plateNumber
                )
            }
            
            // Drafts are reloaded here, not reused from above, so the whole stored list plus the
            // new items is written back.
            val currentDrafts = PengangkutanDraftStore.loadDrafts(context).toMutableList()
            currentDrafts.addAll(newItems)
            PengangkutanDraftStore.saveDrafts(context, currentDrafts)
            
            // Sync with session list
            newItems.forEach { dto ->
                dto.nodokumen?.trim()?.let { doc ->
                    if (!existingDraftDocumentNumbers.any { it.trim().equals(doc, ignoreCase = true) }) {
                        // Document numbers are trimmed and compared case-insensitively, so " ab1"
                        // and "AB1" count as one entry.
                        existingDraftDocumentNumbers.add(doc)
                    }
                }
            }
            sessionDraftItems.addAll(newItems)
            
            // This runs only after the store and both lists have been updated.
            onComplete()
        }
    }


}

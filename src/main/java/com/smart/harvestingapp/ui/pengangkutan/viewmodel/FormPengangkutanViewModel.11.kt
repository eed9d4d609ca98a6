package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionStore = SessionStore(application)

    suspend fun submitAndFinalize(context: android.content.Context, finalNoPengangkutan: String, onComplete: () -> Unit) {
        withContext(Dispatchers.IO) {
            // --- 1. LOGIKA SIMPAN DRAFT (SINKRON) ---
            if (scannedItems.isNotEmpty()) {
                val activeFcba = sessionStore.fcbaFlow.first() ?: ""
                val activeAfd = sessionStore.afdelingFlow.first() ?: ""
                val nikAsisten = sessionStore.idkaryawanFlow.first() ?: ""
                val namaMandor = sessionStore.fullnameFlow.first() ?: ""

                // Only the first vehicle and the first location are applied to every item.
                val driverInfo = vehicles.firstOrNull()
                val locInfo = locations.firstOrNull()

                if (currentDraftId == null) {
                    val existingDrafts = PengangkutanDraftStore.loadDrafts(context)
                    // The next number is one above the highest numeric suffix among stored drafts,
                    // so DRAF01 and DRAF03 give DRAF04. Suffixes that are not numbers are skipped,
                    // and with no drafts the result is DRAF01.
                    val maxNum = existingDrafts.mapNotNull { it.nopengangkutan?.removePrefix("DRAF")?.toIntOrNull() }.maxOrNull() ?: 0
                    currentDraftId = "DRAF" + (maxNum + 1).toString().padStart(2, '0')
                }

                // The id is kept across calls until step 3, so later scans are appended to the
                // same draft.
                val draftIdBaru = currentDraftId!!

                // Iterate over a copy because the list is cleared on the Main thread once saving
                // is done.
                scannedItems.toList().forEach { item ->
                    val kebunItem = item.kebun?.trim()?.uppercase()?.takeIf { it.isNotBlank() } ?: activeFcba
                    val afdelingItem = item.afdeling?.trim()?.takeIf { it.isNotBlank() } ?: activeAfd

                    val tandan = item.abnormal ?: 0
                    val brondolan = item.busuk_parteno50 ?: 0
                    val tJjg = item.tJjg ?: 0
                    // For example, tJjg 120 minus busuk_parteno50 5 gives 115, which is stored as
                    // jumlahtandan.
                    val bruto = tJjg - brondolan

                    val itemToCache = item.noDokumen // --- BACA DARI MODEL ---
                    val waktuSekarang = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

                    val pengangkutanEntity = PengangkutanDto(
                        idLokal = 0, nopengangkutan = draftIdBaru, nopolisi = "", noDokumen = itemToCache,
                        createdDate = waktuSekarang,
                        nikMandor = nikAsisten, namaMandor = namaMandor,
                        nikKrani = driverInfo?.driverNik, namaKrani = driverInfo?.driver,
                        nikKeranimuat = tkbmList.getOrNull(0)?.nik, namaKeranimuat = tkbmList.getOrNull(0)?.name,
                        nikKeranimuat2 = tkbmList.getOrNull(1)?.nik, namaKeranimuat2 = tkbmList.getOrNull(1)?.name,
                        nikKeranimuat3 = tkbmList.getOrNull(2)?.nik, namaKeranimuat3 = tkbmList.getOrNull(2)?.name,
                        nikKeranimuat4 = tkbmList.getOrNull(3)?.nik, namaKeranimuat4 = tkbmList.getOrNull(3)?.name,
                        nikKeranimuat5 = tkbmList.getOrNull(4)?.nik, namaKeranimuat5 = tkbmList.getOrNull(4)?.name,
                        typetransport = selectedType.toIntOrNull() ?: 1, kodekendaraan = driverInfo?.code,
                        namakendaraan = allVehicleList.find { it.fccode == driverInfo?.code }?.fcname ?: "",
                        kodekebun = kebunItem, fcba = locInfo?.fcba ?: "", afdeling = afdelingItem,
                        tjjg = "${item.tJjg ?: 0}", jumlahtandan = "$bruto", jjgnormal = "${item.jjgNormal ?: 0}",
                        jjgbrodol = "${item.brodolan ?: 0}", jjgkosong = "${item.mentah ?: 0}",
                        jjgabnormal = "$tandan", jjgbusuk = "$brondolan",
                        keterangan = "", status = "Draft", statusKirim = "0",
                        kodeTph = item.tph, kodeBlok = item.blok, kodebudidaya = item.kebun, afdtph = item.afdeling,
                        acakservicefield = driverInfo?.plateNumber
                    )
                    PengangkutanDraftStore.addDraft(context, pengangkutanEntity)
                }

                // Item yang sudah tersimpan sebagai draft dikosongkan dari daftar scan
                withContext(Dispatchers.Main) {
                    scannedItems.clear()
                }
            }

            // --- 2. LOGIKA FINALISASI ---
            val draftIdFinal = currentDraftId
            // This is null when nothing was scanned and no draft is open. Nothing is finalized
            // then, but onComplete still runs.
            if (draftIdFinal != null) {
                val allDrafts = PengangkutanDraftStore.loadDrafts(context)
                val itemsToSubmit = allDrafts.filter { it.nopengangkutan == draftIdFinal }
                    .map { it.copy(nopengangkutan = finalNoPengangkutan, status = "Selesai") }

                // Records are written to the local list before they are removed from drafts. A
                // failure between the two steps leaves them in both stores rather than losing
                // them.
                PengangkutanLocalStore.addLocalList(context, itemsToSubmit)

                // Drafts are reloaded and only this draft id is removed, so other drafts are kept.
                val updatedDrafts = PengangkutanDraftStore.loadDrafts(context).filter { it.nopengangkutan != draftIdFinal }
                PengangkutanDraftStore.saveDrafts(context, updatedDrafts)
            }

            // --- 3. KEMBALI KE UI ---
            withContext(Dispatchers.Main) {
                currentDraftId = null
                onComplete()
            }
        }
    }
}

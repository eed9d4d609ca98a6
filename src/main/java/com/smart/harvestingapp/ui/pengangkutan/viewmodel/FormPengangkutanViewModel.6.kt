package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.LocationDto
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.network.TkbmDto
import com.smart.harvestingapp.data.network.VehicleDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore
import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    // ── Session ───────────────────────────────────────────────────────────────
    private val sessionStore = SessionStore(application)

    // ── Data lists ────────────────────────────────────────────────────────────
    val vehicles = mutableStateListOf(
        VehicleData(
            driverNik = "1234",
            driver = "Driver Test",
            code = "PT01",
            plateNumber = "B 1234 ABC",
            date = "2025-05-10"
        )
    )

    val tkbmList = mutableStateListOf(
        TkbmData(
            nik = "1111",
            name = "Tkbm Test"
        )
    )

    val locations = mutableStateListOf(
        LocationData(
            fcba = "ME",
        )
    )

    // ── API lists ─────────────────────────────────────────────────────────────
    val allDriverList = mutableListOf<VehicleDto>()
    val allVehicleList = mutableListOf<VehicleDto>()
    val allTkbmList = mutableStateListOf<TkbmDto>()
    val allLocationList = mutableStateListOf<LocationDto>()

    // ── Fields ────────────────────────────────────────────────────────────────
    var selectedType by mutableStateOf("1") // ID
    /**
     * Null until the first save, which assigns the DRAF id.
     */
    var currentDraftId by mutableStateOf<String?>(null)

    /**
     * Holds each document number once, ignoring case and surrounding spaces.
     */
    val existingDraftDocumentNumbers = mutableStateListOf<String>()

    val sessionDraftItems = mutableStateListOf<PengangkutanDto>()

    // ── Save to draft ─────────────────────────────────────────────────────────
    fun saveToDraft(context: Context, harvest: HarvestData): Job {
        // The Job is returned so callers can wait until the draft has been written.
        return viewModelScope.launch {
            // Session values missing from the store become empty strings.
            val sessionFcba = sessionStore.fcbaFlow.first() ?: ""
            val sessionAfdeling = sessionStore.afdelingFlow.first() ?: ""

            // Kebun is trimmed and uppercased, and a blank value falls back to the session fcba.
            // Afdeling below is trimmed but keeps its case.
            val fcba = harvest.kebun
                ?.trim()
                ?.uppercase()
                ?.ifBlank { null }
                ?: sessionFcba

            val afdeling = harvest.afdeling
                ?.trim()
                ?.ifBlank { null }
                ?: sessionAfdeling
            val idKaryawan = sessionStore.idkaryawanFlow.first() ?: ""
            val keraniName = sessionStore.fullnameFlow.first() ?: ""
            // Only the first vehicle and the first location are used for the draft.
            val selectedDriver = vehicles.firstOrNull()
            val selectedLocation = locations.firstOrNull()

            // ── Generate or reuse draft ID ────────────────────────────────────────
            if (currentDraftId == null) {
                // Runs only while currentDraftId is null, so every later save from this ViewModel
                // reuses the same draft id.
                val allDrafts = PengangkutanDraftStore.loadDrafts(context)

                // Next number is the highest numeric suffix after "DRAF" plus one; ids without a
                // number are skipped. Existing DRAF03 and DRAF07 give DRAF08, no drafts give
                // DRAF01, and 100 stays three digits.
                val nextDraftNumber =
                    (allDrafts
                        .mapNotNull { draft ->
                            draft.nopengangkutan?.removePrefix("DRAF")?.toIntOrNull()
                        }
                        .maxOrNull() ?: 0) + 1

                currentDraftId =
                    "DRAF${nextDraftNumber.toString().padStart(2, '0')}"
            }

            val abnormal = harvest.abnormal ?: 0
            val busukParteno50 = harvest.busuk_parteno50 ?: 0
            // Output can go negative when busuk_parteno50 exceeds tJjg, e.g. 10 - 12 = -2; missing
            // counts are treated as 0.
            val output = (harvest.tJjg ?: 0) - busukParteno50

            val draft = PengangkutanDto(
                0L,

                currentDraftId,

                "",

                harvest.noDokumen,

                SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                ).format(Date()),

                idKaryawan,

                keraniName,

                // ── Driver info ───────────────────────────────────────────────
                selectedDriver?.driverNik,

                selectedDriver?.driver,

                // ── TKBM 1–5 ───────────────────────────────────────────────────
                tkbmList.getOrNull(0)?.nik,
                tkbmList.getOrNull(0)?.name,
                tkbmList.getOrNull(1)?.nik,
                tkbmList.getOrNull(1)?.name,
                tkbmList.getOrNull(2)?.nik,
                tkbmList.getOrNull(2)?.name,
                tkbmList.getOrNull(3)?.nik,
                tkbmList.getOrNull(3)?.name,
                tkbmList.getOrNull(4)?.nik,
                tkbmList.getOrNull(4)?.name,

                // ── Selected transport type ───────────────────────────────────
                selectedType.toIntOrNull() ?: 1,

                // ── Selected vehicle ──────────────────────────────────────────
                selectedDriver?.code,

                allVehicleList
                    .firstOrNull {
                        it.fccode == selectedDriver?.code
                    }
                    ?.fcname ?: "",

                // ── Harvest snapshot ──────────────────────────────────────────
                fcba,

                selectedLocation?.fcba ?: "",

                afdeling,

                harvest.tJjg?.toString() ?: "0",

                (output).toString(),

                harvest.jjgNormal?.toString() ?: "0",

                harvest.brodolan?.toString() ?: "0",

                harvest.mentah?.toString() ?: "0",

                (abnormal).toString(),

                busukParteno50.toString(),

                // ── Optional fields ───────────────────────────────────────────
                "",

                lastUpdate = "Draft",

                status = "0",

                tph = harvest.tph,

                blok = harvest.blok,

                kebun = harvest.kebun,

                afdeling = harvest.afdeling,

                platNomor = selectedDriver?.plateNumber
            )

            harvest.noDokumen?.let { noDokumen ->
                val normalizedDocNumber =
                    noDokumen.trim().lowercase()

                // Document numbers are compared trimmed and lowercased, so " ab1 " matches "AB1",
                // but the original spelling is what gets stored.
                val alreadyExists =
                    existingDraftDocumentNumbers.any {
                        it.trim().lowercase() ==
                                normalizedDocNumber
                    }

                if (!alreadyExists) {
                    existingDraftDocumentNumbers.add(
                        noDokumen
                    )
                }
            }

            // The draft is added here and persisted even when its document number was already
            // listed.
            sessionDraftItems.add(draft)

            PengangkutanDraftStore.addDraft(context, draft)
        }
    }

}

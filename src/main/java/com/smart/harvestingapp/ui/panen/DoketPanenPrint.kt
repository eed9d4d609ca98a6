package com.smart.harvestingapp.ui.panen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.ui.absensi.printToBluetoothPrinter

/**
 * Prints a harvest docket over Bluetooth and keeps isPrinting true for the duration of the call.
 */
internal suspend fun printDoketPanen(
    context: Context,
    isPrinting: MutableState<Boolean>,
    fcba: String,
    afdeling: String,
    tph: String,
    blok: String,
    deviceLocString: String,
    keraniName: String,
    keraniId: String,
    gangcode: String,
    savedNodokumen: MutableState<String>,
    savedTanggal: MutableState<String>,
    noPemanen: MutableState<String>,
    nik: MutableState<String>,
    nama: MutableState<String>,
    totalJanjang: MutableState<String>,
    mentah: MutableState<String>,
    oRipe: MutableState<String>,
    eBunch1: MutableState<String>,
    eBunch2: MutableState<String>,
    abnormalInput: MutableState<String>,
    parteno: MutableState<String>,
    parteno50: MutableState<String>,
    tangkaiPanjang: MutableState<String>,
    brondol: MutableState<String>,
    alasBrondol: MutableState<String>,
    tphLocationString: String,
    savedDraftId: MutableState<Long>
) {
    // Set before the try so the finally block always clears it, even on failure.
    isPrinting.value = true
    try {
        // The payload lambda receives the chosen printer name and reads the state values only when
        // it runs. Location falls back to the TPH location when the device one is blank. A blank
        // gangcode prints as "-".
        printToBluetoothPrinter(
            context = context,
            buildPayload = { printerName ->
                buildHarvestingThermalPrintPayloadWithQrImage(
                    ctx = context,
                    savedNodokumen = savedNodokumen.value,
                    savedTanggal = savedTanggal.value,
                    fcba = fcba,
                    afdeling = afdeling,
                    tph = tph,
                    blok = blok,
                    noPemanen = noPemanen.value,
                    nik = nik.value,
                    nama = nama.value,
                    totalJanjang = totalJanjang.value,
                    mentah = mentah.value,
                    oRipe = oRipe.value,
                    eBunch1 = eBunch1.value,
                    eBunch2 = eBunch2.value,
                    abnormal = abnormalInput.value,
                    parteno = parteno.value,
                    parteno50 = parteno50.value,
                    tangkaiPanjang = tangkaiPanjang.value,
                    brondol = brondol.value,
                    alasBrondol = alasBrondol.value,
                    latLon = deviceLocString.ifBlank { tphLocationString },
                    keraniName = keraniName,
                    keraniId = keraniId,
                    gangcode = gangcode.ifBlank { "-" },
                    printedRecordUuid = savedDraftId.value,
                    printerName = printerName
                )
            }
        )
    } finally {
        // Runs on exceptions and coroutine cancellation too, so the printing flag never stays
        // stuck.
        isPrinting.value = false
    }
}

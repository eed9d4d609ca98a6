/*
 * Prints one harvesting record to a Bluetooth printer. It sets the isPrinting flag, then hands
 * printToBluetoothPrinter a callback that turns the current form values into a thermal print
 * payload with a QR image. It clears the flag in a finally block, whether printing succeeds or
 * fails. The MutableState values are read only when the callback runs, so they reflect the form at
 * that moment.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.ui.absensi.printToBluetoothPrinter

/**
 * Writes only isPrinting and reads every other MutableState through .value. fcba, afdeling, tph,
 * blok and the kerani fields go into the payload as given. A blank gangcode is printed as "-", and
 * a null existingHarvest or location gives an empty latLon.
 */
internal suspend fun printHarvestingToBluetooth(
        context: Context,
        isPrinting: MutableState<Boolean>,
        fcba: String,
        afdeling: String,
        tph: String,
        blok: String,
        keraniName: String,
        keraniId: String,
        gangcode: String,
        existingHarvest: HarvestingDto?,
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
        savedDraftId: MutableState<Long?>
) {
    // Set before the suspending print call, so the flag stays true for the whole time that call
    // runs.
    isPrinting.value = true
    try {
        // The payload is built inside the callback with the printerName it supplies. printedRecordUuid
        // prefers the existing harvest's id and falls back to the saved draft id; if both are null
        // it stays null.
        printToBluetoothPrinter(context) { printerName ->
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
                    latLon = existingHarvest?.location.orEmpty(),
                    keraniName = keraniName,
                    keraniId = keraniId,
                    gangcode = gangcode.ifBlank { "-" },
                    printedRecordUuid = existingHarvest?.id ?: savedDraftId.value,
                    printerName = printerName
            )
        }
    } finally {
        // In finally so the flag returns to false even when printing throws or the coroutine is
        // cancelled; without it the flag would stay true.
        isPrinting.value = false
    }
}

/*
 * Prints one harvest doket to a Bluetooth thermal printer. printDoketPanen raises the isPrinting
 * flag and hands printToBluetoothPrinter a callback that builds the receipt bytes for a given
 * printer name. It lowers the flag afterwards. The callback reads the current MutableState values
 * and passes them, with the fixed location and kerani fields, to
 * buildHarvestingThermalPrintPayloadWithQrImage. That builder writes text lines and printer
 * control bytes, in order, into one buffer. The buffer ends with a QR code of the document number
 * and the printer name.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.smart.harvestingapp.ui.absensi.printToBluetoothPrinter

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
    // Raised before any printer work starts; the finally block below is what lowers it again.
    isPrinting.value = true
    try {
        // The payload is built inside the callback, so each MutableState is read when
        // printToBluetoothPrinter invokes it, not when printDoketPanen starts.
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
        // Runs on success, exception or coroutine cancellation, so the flag is false whenever this
        // call returns or throws.
        isPrinting.value = false
    }
}

/**
 * ESC/POS receipt of one doket for a 58 mm printer: header, the doket lines, and the document
 * number as a QR code drawn by the printer itself (GS ( k, model 2).
 */
internal fun buildHarvestingThermalPrintPayloadWithQrImage(
    ctx: Context,
    savedNodokumen: String,
    savedTanggal: String,
    fcba: String,
    afdeling: String,
    tph: String,
    blok: String,
    noPemanen: String,
    nik: String,
    nama: String,
    totalJanjang: String,
    mentah: String,
    oRipe: String,
    eBunch1: String,
    eBunch2: String,
    abnormal: String,
    parteno: String,
    parteno50: String,
    tangkaiPanjang: String,
    brondol: String,
    alasBrondol: String,
    latLon: String,
    keraniName: String,
    keraniId: String,
    gangcode: String,
    printedRecordUuid: Long?,
    printerName: String,
): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    // Each text line is UTF-8 encoded and newline-terminated; calling line() with no argument
    // emits an empty line.
    fun line(text: String = "") = out.write((text + "\n").toByteArray(Charsets.UTF_8))
    out.write(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1))
    line("DOKET PANEN")
    out.write(byteArrayOf(0x1B, 0x45, 0, 0x1B, 0x61, 0))
    line(savedNodokumen)
    line("Tanggal   : $savedTanggal")
    line("FCBA/AFD  : $fcba / $afdeling")
    line("Blok/TPH  : $blok / $tph")
    line("Ancak     : $noPemanen")
    line("Pemanen   : $nik $nama")
    line("Gang      : $gangcode")
    line("--------------------------------")
    line("Janjang   : $totalJanjang")
    line("Brondolan : $brondol")
    line("Mentah $mentah  Lwt Masak $oRipe")
    line("Busuk $eBunch1/$eBunch2  B.Kecil $abnormal")
    line("Parteno $parteno/$parteno50  T.Pjg $tangkaiPanjang")
    line("Alas Brondol: $alasBrondol")
    // Prints "-" for a blank location; from printDoketPanen this happens only when both the device
    // location and the TPH location are blank.
    line("Lokasi    : ${latLon.ifBlank { "-" }}")
    line("Kerani    : $keraniName ($keraniId)")
    // The ID line appears only for a non-null id; printDoketPanen always passes
    // savedDraftId.value, so its receipts always carry it.
    printedRecordUuid?.let { line("ID        : $it") }
    out.write(byteArrayOf(0x1B, 0x61, 1))
    // The QR encodes only the document number, as UTF-8 bytes.
    val qr = savedNodokumen.toByteArray(Charsets.UTF_8)
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0))
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6))
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31))
    // The two length bytes, low then high, count the QR data plus the three bytes that follow
    // them: a 7-byte number gives 10 and 0, and a 300-byte one gives 303, written as 47 and 1.
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, ((qr.size + 3) and 0xFF).toByte(), ((qr.size + 3) shr 8).toByte(), 0x31, 0x50, 0x30))
    out.write(qr)
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30))
    line()
    // Prints the name of the printer that printToBluetoothPrinter passed to the callback.
    line(printerName)
    out.write(byteArrayOf(0x1B, 0x64, 3))
    return out.toByteArray()
}

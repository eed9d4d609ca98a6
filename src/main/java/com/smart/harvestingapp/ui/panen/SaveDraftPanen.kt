/*
 * Builds a harvest draft record from the entry form's Compose state and hands it to the completion
 * dialog instead of storing it here. It takes one snapshot of the local records. That snapshot is
 * used to reject a harvester already recorded on the same date, block and TPH, and to pick a
 * running number whose document number is not yet used. It then compresses the photo off the main
 * thread and picks a location. Last, it fills a HarvestingDto with status "Draft" and publishes it
 * through the state holders.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.data.network.HarvestingDto
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Most parameters are MutableState holders owned by the caller's UI. Some are only read, such as
 * the form fields. Others are written as outputs, such as the saved document number, the pending
 * draft and the dialog flags.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:parameter-wrapping", "ktlint:standard:argument-list-wrapping", "ktlint:standard:wrapping")
 internal suspend fun saveDraftPanen(
    context: Context,
    blok: String,
    tph: String,
    afdeling: String,
    gangcode: String,
    fcba: String,
    keraniNameForRecord: String,
    keraniIdForRecord: String,
    username: String,
    computedFcbaDestination: String,
    computedAfdelingDestination: String,
    isSaving: MutableState<Boolean>,
    selectedTanggal: MutableState<String>,
    nik: MutableState<String>,
    lokAncak: MutableState<String>,
    savedDraftId: MutableState<Long?>,
    capturedBitmap: MutableState<Bitmap?>,
    nama: MutableState<String>,
    totalJanjang: MutableState<String>,
    brondol: MutableState<String>,
    noPemanen: MutableState<String>,
    mentah: MutableState<String>,
    oRipe: MutableState<String>,
    eBunch1: MutableState<String>,
    eBunch2: MutableState<String>,
    abnormalInput: MutableState<String>,
    parteno: MutableState<String>,
    parteno50: MutableState<String>,
    tangkaiPanjang: MutableState<String>,
    alasBrondol: MutableState<String>,
    aiCount: MutableState<Int?>,
    savedNodokumen: MutableState<String>,
    savedTanggal: MutableState<String>,
    pendingDraftForAction: MutableState<HarvestingDto?>,
    successDialogShowNfcAction: MutableState<Boolean>,
    showCompletionActionDialog: MutableState<Boolean>
) {
    try {
        // The finally block resets this flag on every exit path, including the early duplicate
        // return and exceptions.
        isSaving.value = true

        // This suspends for one second after the flag is raised, so the saving state stays visible
        // for at least that long.
        delay(1000)

        // This single snapshot serves both the duplicate check and the running-number collision
        // check, so records stored after this load are not seen by either.
        val allLocal = PanenLocalStore.loadLocalPanen(context)

        val selectedText = selectedTanggal.value
        val duplicateList =
            allLocal.any { dto ->
                val dtoDate =
                    PanenLocalStore.normalizeTanggalYmd(dto.tanggal, "")
                // Both sides go through the same normalization, so tanggal values stored in
                // another text form can still compare equal.
                val selDate = PanenLocalStore.normalizeTanggalYmd(selectedText, "")

                // Null fields become empty text, and all four comparisons trim and ignore case, so
                // " ab12 " matches "AB12".
                val nikMatch = (dto.kode_karyawan ?: "").trim().equals(nik.value.trim(), ignoreCase = true)
                val tglMatch = dtoDate.equals(selDate, ignoreCase = true)
                val fieldMatch = (dto.fieldcode ?: "").trim().equals(blok.trim(), ignoreCase = true)
                val tphMatch = (dto.tph ?: "").trim().equals(tph.trim(), ignoreCase = true)

                nikMatch && tglMatch && fieldMatch && tphMatch
            }

        // Nothing has been written to the output states at this point, so returning leaves the
        // form as it was.
        if (duplicateList) {
            Toast
                .makeText(
                    context,
                    "Pemanen NIK ${nik.value} sudah tercatat di Blok $blok TPH $tph pada tanggal $selectedText!",
                    Toast.LENGTH_LONG
                ).show()
            return
        }

        // The selected date must be yyyy-MM-dd text. Unparseable text makes parse throw, which
        // ends in the catch block.
        val parsedDate =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(selectedText)
                ?: Date()
        // The date is reformatted as two-digit day, month and year for the document number.
        val dateForRunNumber =
            SimpleDateFormat("ddMMyy", Locale.getDefault()).format(parsedDate)

        val afdelingForRunNumber = buildAfdelingDocSegment(afdeling, gangcode)

        // The lambda reports whether a candidate number is already taken. For candidate 7 it
        // builds ".../0007" and looks for a local record with that document number plus the same
        // fcba and afdeling.
        val runningNumber =
            getNextRunningNumber(
                context,
                dateForRunNumber
            ) { candNumber ->
                // A candidate number is taken when a local record already uses the resulting document number
                val lokAncakStr = lokAncak.value
                val runFormatted =
                    String.format(Locale.US, "%04d", candNumber)
                val candidateDoc =
                    "$fcba/$afdelingForRunNumber/$blok-$lokAncakStr/$dateForRunNumber/$runFormatted"

                allLocal.any { dto ->
                    (dto.nodokumen ?: "").trim().equals(candidateDoc.trim(), ignoreCase = true) &&
                        (dto.fcba ?: "").trim().equals(fcba.trim(), ignoreCase = true) &&
                        (dto.afdeling ?: "").trim().equals(afdeling.trim(), ignoreCase = true)
                }
            }

        // The document number has the same five-part shape as the candidates checked above.
        val nodokumen =
            "$fcba/$afdelingForRunNumber/$blok-${lokAncak.value}/$dateForRunNumber/$runningNumber"

        savedDraftId.value = null

        // Bitmap compression and file writing run on the IO dispatcher. With no captured photo the
        // path becomes empty text.
        val savedPath =
            withContext(Dispatchers.IO) {
                capturedBitmap.value?.let { bmp ->
                    saveAndCompressBitmap(context, bmp, nodokumen)
                }
            } ?: ""

        // The location is formatted as "latitude,longitude". When no device location is available,
        // the cached TPH location is used instead.
        val gpsLatLong = getDeviceLocation(context)?.let { "${it.latitude},${it.longitude}" } ?: ""

        val tphLatLong = loadTphLocationFromCache(context, tph, blok, fcba, afdeling)

        val fallbackLatLongFinal =
            if (gpsLatLong.isNotBlank()) {
                gpsLatLong
            } else {
                tphLatLong
            }

        // A blank gangcode is stored as "-" in kemandoran.
        val keraniDivisi = gangcode.ifBlank { "-" }

        // The id stays null and the status is "Draft". output_ai is null when no AI count exists.
        val draftItem =
            HarvestingDto(
                id = null,
                nodokumen = nodokumen,
                tanggal = selectedTanggal.value,
                kode_karyawan = nik.value,
                nama_karyawan = nama.value,
                nama_karyawan_kerani = keraniNameForRecord,
                kode_karyawan_kerani = keraniIdForRecord,
                fcba = fcba,
                afdeling = afdeling,
                tph = tph,
                fieldcode = blok,
                output = totalJanjang.value,
                brondol = brondol.value,
                status_harvesting = "Draft",
                noancak = noPemanen.value,
                mentah = mentah.value,
                overripe = oRipe.value,
                busuk = eBunch1.value,
                busuk2 = eBunch2.value,
                buahkecil = abnormalInput.value,
                parteno = parteno.value,
                parteno50plus = parteno50.value,
                tangkaipanjang = tangkaiPanjang.value,
                alasbrondol = alasBrondol.value,
                kemandoran = keraniDivisi,
                location = fallbackLatLongFinal,
                local_image_path = savedPath,
                created_by = username,
                fcba_destination = computedFcbaDestination,
                afdeling_destination = computedAfdelingDestination,
                output_ai = aiCount.value?.toString()
            )

        savedNodokumen.value = nodokumen
        savedTanggal.value = selectedTanggal.value

        // The draft travels to the completion dialog through this state. The NFC action is
        // switched off before the dialog opens.
        pendingDraftForAction.value = draftItem
        successDialogShowNfcAction.value = false
        showCompletionActionDialog.value = true
    } catch (e: Exception) {
        // Any failure, whether in parsing, IO or location, is printed and shown to the user as a
        // toast.
        e.printStackTrace()
        Toast
            .makeText(
                context,
                "Terjadi kesalahan saat menyimpan: ${e.localizedMessage}",
                Toast.LENGTH_LONG
            ).show()
    } finally {
        isSaving.value = false
    }
}

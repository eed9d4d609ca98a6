package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.util.Log
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.ui.absensi.makeImagePart
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Uploads one pending panen row while holding a semaphore permit and returns the result of the final log call.
 */
internal class PanenSyncUpload(
    private val semaphore: Semaphore,
    private val all: MutableList<HarvestingDto>,
    private val idx: Int,
    private val idkaryawanSession: String,
    private val afdelingSession: String,
    private val fcbaSession: String,
    private val kemandoran: String,
    private val context: Context,
    private val changed: Ref.BooleanRef,
    private val api: ApiService,
) {
    /**
     * Suspends until the shared semaphore grants a permit, so the number of uploads running at
     * once is capped by its permit count. It reads and writes only slot idx of all, and its Int
     * result is just the return value of whichever Log call runs last. An out-of-range idx throws
     * from the read below, because that read is outside runCatching.
     */
    suspend operator fun invoke(): Int {
        return semaphore.withPermit {
            val item = all[idx]
            // Each of these four values keeps the row's own field unless it is null, blank or "-",
            // in which case the session value is used. For example, kode_karyawan_kerani "-" or "
            // " becomes idkaryawanSession, while "K12" is kept.
            val kodeKaryawanKerani = item.kode_karyawan_kerani?.takeIf { it.isNotBlank() && it != "-" } ?: idkaryawanSession
            val itemAfdeling = item.afdeling?.takeIf { it.isNotBlank() && it != "-" } ?: afdelingSession
            val itemFcba = item.fcba?.takeIf { it.isNotBlank() && it != "-" } ?: fcbaSession
            val itemKemandoran = item.kemandoran?.takeIf { it.isNotBlank() && it != "-" } ?: kemandoran

            Log.d("PanenSync", "syncPendingLocalPanen: Uploading item index=$idx, nodokumen=${item.nodokumen}, tanggal=${item.tanggal}, kodeKaryawan=${item.kode_karyawan}, kodeKaryawanKerani=$kodeKaryawanKerani, tph=${item.tph}, fieldcode=${item.fieldcode}, afdeling=$itemAfdeling, fcba=$itemFcba, kemandoran=$itemKemandoran, output=${item.output}, path=${item.local_image_path}")

            // Failures while building the request or calling the API are captured in the result
            val result = runCatching {
                // A null or blank path sends no image part, and null is passed to the API.
                // makeImagePart runs inside runCatching, so anything it throws becomes a failed
                // result rather than escaping.
                val imagePart = item.local_image_path?.takeIf { it.isNotBlank() }?.let { makeImagePart(it) }

                val panenFields = buildPanenMultipartFields(
                    nodokumen = item.nodokumen.orEmpty(),
                    tanggal = PanenLocalStore.normalizeTanggalYmd(item.tanggal, fallbackYmd = item.tanggal.orEmpty()),
                    kodeKaryawan = item.kode_karyawan.orEmpty(),
                    kodeKaryawanKerani = kodeKaryawanKerani,
                    noancak = item.noancak.orEmpty().ifBlank { "-" },
                    tph = item.tph.orEmpty(),
                    fieldcode = item.fieldcode.orEmpty(),
                    afdeling = itemAfdeling,
                    fcba = itemFcba,
                    output = item.output?.toDoubleOrNull()?.toInt() ?: 0,
                    mentah = item.mentah?.toDoubleOrNull()?.toInt() ?: 0,
                    lewatMasak = item.overripe?.toDoubleOrNull()?.toInt() ?: 0,
                    busukTangkai = item.busuk?.toDoubleOrNull()?.toInt() ?: 0,
                    busukTanpaTangkai = item.busuk2?.toDoubleOrNull()?.toInt() ?: 0,
                    buahKecil = item.buahkecil?.toDoubleOrNull()?.toInt() ?: 0,
                    partenoSebelum50 = item.parteno?.toDoubleOrNull()?.toInt() ?: 0,
                    partenoLebih50 = item.parteno50plus?.toDoubleOrNull()?.toInt() ?: 0,
                    brondolan = item.brondol?.toDoubleOrNull()?.toInt() ?: 0,
                    tandanTanpaBrondol = item.tangkaipanjang?.toDoubleOrNull()?.toInt() ?: 0,
                    alasBrondol = item.alasbrondol.orEmpty().ifBlank { "N" },
                    kemandoran = itemKemandoran,
                    location = item.location.orEmpty(),
                    deviceId = item.id_device.orEmpty(),
                    cardId = item.card_id.orEmpty(),
                    fcbaDestination = item.fcba_destination,
                    afdelingDestination = item.afdeling_destination,
                    output_ai = item.output_ai?.toDoubleOrNull()?.toInt(),
                )
                // The API response becomes the Result's success value. Any exception thrown here,
                // including HttpException, is captured as a failure instead of propagating.
                api.createPanenMultipart(panenFields, imagePart)
            }

            // Failures are only logged and never rethrown, so the row in all stays as it was and
            // the caller sees no exception.
            result.onFailure { e ->
                Log.e("PanenSync", "syncPendingLocalPanen: FAILURE uploading doc: ${item.nodokumen}", e)
                if (e is HttpException) {
                    // errorBody() may be null. string() reads the body so the server's reason text
                    // appears in the log.
                    val errorBody = e.response()?.errorBody()?.string()
                    Log.e("PanenSync", "syncPendingLocalPanen: HTTP ${e.code()} error body: $errorBody")
                }
            }.onSuccess { res ->
                Log.d("PanenSync", "syncPendingLocalPanen: SUCCESS response for doc: ${item.nodokumen} -> success=${res.success}, message=${res.message}, data=${res.data}")
            }

            // A row counts as uploaded only when all three hold: a response exists, success is
            // true and data is non-null. Failing any one of them leaves the row untouched.
            val res = result.getOrNull()
            if (res != null && res.success && res.data != null) {
                // The server's data is merged into the local row first, and the merged row is then
                // enriched using the Context. Both run outside runCatching, so an exception from
                // either propagates to the caller.
                val mergedRaw = PanenLocalStore.mergeUploadedPanen(item, res.data)
                val merged = PanenLocalStore.enrichHarvestingName(context, mergedRaw)
                // Replaces only this index. item still points to the old object, so the log below
                // prints the pre-merge nodokumen.
                all[idx] = merged
                // changed is a shared reference that this code only ever sets to true, never back
                // to false. Anyone holding the same Ref can see that at least one row was
                // replaced.
                changed.element = true
                Log.d("PanenSync", "syncPendingLocalPanen: Successfully merged and updated status of ${item.nodokumen} to Synced")
            } else {
                // Nothing is written on this path, so the row keeps its previous content and
                // changed is left as it was.
                Log.d("PanenSync", "syncPendingLocalPanen: Upload finished but did not meet success conditions for ${item.nodokumen} (res is null, success is false, or data is null)")
            }
        }
    }
}

/**
 * Text parts of the panen upload under the server's field names; a null output_ai or destination
 * is left out.
 */
internal fun buildPanenMultipartFields(
    nodokumen: String, tanggal: String, kodeKaryawan: String, kodeKaryawanKerani: String, noancak: String,
    tph: String, fieldcode: String, afdeling: String, fcba: String, output: Int, mentah: Int, lewatMasak: Int,
    busukTangkai: Int, busukTanpaTangkai: Int, buahKecil: Int, partenoSebelum50: Int, partenoLebih50: Int,
    brondolan: Int, tandanTanpaBrondol: Int, alasBrondol: String, kemandoran: String, location: String,
    deviceId: String, cardId: String, fcbaDestination: String?, afdelingDestination: String?, output_ai: Int?,
): Map<String, RequestBody> = mapOf(
    "nodokumen" to nodokumen, "tanggal" to tanggal, "kode_karyawan" to kodeKaryawan,
    "kode_karyawan_kerani" to kodeKaryawanKerani, "noancak" to noancak, "tph" to tph, "fieldcode" to fieldcode,
    "afdeling" to afdeling, "fcba" to fcba, "output" to "$output", "mentah" to "$mentah", "overripe" to "$lewatMasak",
    "busuk" to "$busukTangkai", "busuk2" to "$busukTanpaTangkai", "buahkecil" to "$buahKecil",
    "parteno" to "$partenoSebelum50", "parteno50plus" to "$partenoLebih50", "brondol" to "$brondolan",
    "tangkaipanjang" to "$tandanTanpaBrondol", "alasbrondol" to alasBrondol, "kemandoran" to kemandoran,
    "location" to location, "id_device" to deviceId, "card_id" to cardId, "fcba_destination" to fcbaDestination,
    "afdeling_destination" to afdelingDestination, "output_ai" to output_ai?.toString(),
).filterValues { it != null }.mapValues { it.value!!.toRequestBody("text/plain".toMediaType()) }

package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.TphDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

object PanenLocalStore {

    suspend fun saveCachedTph(context: Context, list: List<TphDto>): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Any I/O or serialization error comes back as a failed Result instead of being
            // thrown. The file is rewritten whole each time.
            runCatching {
                val file = File(context.filesDir, "tph_cache.json")
                file.parentFile?.mkdirs()
                file.writeText(Gson().toJson(list))
            }
        }

    suspend fun lookupEmployeeName(context: Context, NIK: String?): String? =
        withContext(Dispatchers.IO) {
            EmployeeLocalStore.findEmployeeName(NIK, context)
        }

    suspend fun enrichHarvestingName(context: Context, item: HarvestingDto): HarvestingDto {
        // "-", "." and any casing of "null" count as missing, so such names are looked up again.
        fun String?.isMissingName(): Boolean {
            val t = this?.trim().orEmpty()
            return t.isBlank() || t == "-" || t == "." || t.equals("null", true) || t.equals("NULL", true)
        }

        val nama = if (item.nama_karyawan.isMissingName()) {
            // If the lookup finds nothing, the original placeholder value is kept.
            lookupEmployeeName(context, item.kode_karyawan) ?: item.nama_karyawan
        } else item.nama_karyawan

        // Fallback untuk kerani jika kosong
        val keraniNik = item.kode_karyawan_kerani
        val namaKerani = if (item.nama_karyawan_kerani.isMissingName()) {
            val lookedUp = lookupEmployeeName(context, keraniNik)
            lookedUp ?: item.nama_karyawan_kerani
        } else item.nama_karyawan_kerani

        return item.copy(
            nama_karyawan = nama,
            nama_karyawan_kerani = namaKerani
        )
    }

    /**
     * An item stays pending until it has a positive id and a non-Draft status.
     */
    fun isLocalPanenPending(item: HarvestingDto): Boolean =
        item.id == null || item.id <= 0L || item.status_harvesting.equals("Draft", ignoreCase = true)

    fun mergeUploadedPanen(local: HarvestingDto, remote: HarvestingDto): HarvestingDto {
        fun pickBetter(lokal: String?, remote: String?, default: String = "0"): String {
            val r = remote?.trim()?.takeIf { it.isNotBlank() && it != "null" }
            val l = lokal?.trim()?.takeIf { it.isNotBlank() && it != "null" }
            return when {
                r == null -> l ?: default
                // A remote "0" never replaces a non-zero local count. For example, local "12" with
                // remote "0" gives "12", and remote "5" gives "5". If both sides are blank or
                // "null", the result is "0".
                r == "0" && l != null && l != "0" -> l
                else -> r
            }
        }

        // Remote values that are blank, "-" or any casing of "null" count as absent, so they never
        // overwrite local data.
        fun cleanRemote(v: String?) = v?.trim()?.takeIf { it.isNotBlank() && it != "-" && !it.equals("null", true) }

        // Draft never survives a merge. A blank or Draft remote status falls back to the local
        // status, and if that is also Draft or null, the result is "Sent".
        val normalizedStatus = remote.status_harvesting
            ?.takeIf { it.isNotBlank() && !it.equals("Draft", ignoreCase = true) }
            ?: local.status_harvesting?.takeIf { !it.equals("Draft", ignoreCase = true) }
            ?: "Sent"

        fun cleanNama(raw: String?) : String? {
            val t = raw?.trim().orEmpty()
            return if (t.isBlank() || t == "-" || t == "." || t.equals("null", true) || t.equals("NULL", true)) null else t
        }

        // Unlike the other fields, names prefer the local value over the remote one. If both are
        // missing, the result is null.
        val namaKar = cleanNama(local.nama_karyawan) ?: cleanNama(remote.nama_karyawan)
        val namaKerani = cleanNama(local.nama_karyawan_kerani) ?: cleanNama(remote.nama_karyawan_kerani)

        // The local item is the base, so any field not listed here keeps its local value.
        return local.copy(
            id = remote.id ?: local.id,
            nodokumen = cleanRemote(remote.nodokumen) ?: local.nodokumen,
            tanggal = normalizeTanggalYmd(cleanRemote(remote.tanggal), normalizeTanggalYmd(local.tanggal, local.tanggal ?: "")).takeIf { it.isNotBlank() } ?: cleanRemote(local.tanggal) ?: local.tanggal ?: "",
            kode_karyawan = cleanRemote(remote.kode_karyawan) ?: local.kode_karyawan,
            nama_karyawan = namaKar,
            nama_karyawan_kerani = namaKerani,
            tph = cleanRemote(remote.tph) ?: local.tph,
            fieldcode = cleanRemote(remote.fieldcode) ?: local.fieldcode,
            output = pickBetter(local.output, remote.output),
            brondol = pickBetter(local.brondol, remote.brondol),
            noancak = cleanRemote(remote.noancak) ?: local.noancak,
            mentah = pickBetter(local.mentah, remote.mentah),
            overripe = pickBetter(local.overripe, remote.overripe),
            busuk = pickBetter(local.busuk, remote.busuk),
            busuk2 = pickBetter(local.busuk2, remote.busuk2),
            buahkecil = pickBetter(local.buahkecil, remote.buahkecil),
            parteno = pickBetter(local.parteno, remote.parteno),
            parteno50plus = pickBetter(local.parteno50plus, remote.parteno50plus),
            tangkaipanjang = pickBetter(local.tangkaipanjang, remote.tangkaipanjang),
            alasbrondol = cleanRemote(remote.alasbrondol) ?: local.alasbrondol,
            kemandoran = cleanRemote(remote.kemandoran) ?: local.kemandoran,
            location = cleanRemote(remote.location) ?: local.location,
            id_device = cleanRemote(remote.id_device) ?: local.id_device,
            card_id = cleanRemote(remote.card_id) ?: local.card_id,
            local_image_path = local.local_image_path ?: remote.local_image_path,
            images = cleanRemote(remote.images) ?: local.images,
            status_tph = cleanRemote(remote.status_tph) ?: local.status_tph,
            no_spb = cleanRemote(remote.no_spb) ?: local.no_spb,
            fcba_destination = cleanRemote(remote.fcba_destination) ?: local.fcba_destination,
            afdeling_destination = cleanRemote(remote.afdeling_destination) ?: local.afdeling_destination,
            output_ai = cleanRemote(remote.output_ai) ?: local.output_ai,
            fcba = cleanRemote(remote.fcba) ?: local.fcba,
            afdeling = cleanRemote(remote.afdeling) ?: local.afdeling,
            status_harvesting = normalizedStatus
        )
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device language, and null becomes "".
     */
    fun normalizeDoc(value: String?): String = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
}

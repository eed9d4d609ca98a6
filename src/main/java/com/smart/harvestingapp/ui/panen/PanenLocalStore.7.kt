package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class Pr002Session(val userId: String)

sealed class Pr002SaveResult {
    data object Saved : Pr002SaveResult()
    data object DuplicateExisting : Pr002SaveResult()
    data object DuplicateQueue : Pr002SaveResult()
    data class Error(val message: String) : Pr002SaveResult()
}

object PanenLocalStore {
    private val mutex = Mutex()

    data class SaveResult(
        val nodokumen: String,
        val scanIdPanenCard: String
    )

    private val gson = Gson()

    /**
     * Hirarki Identitas Ketat.
     * Mencegah record Worker tumpang tindih. ID Kartu atau BARCODE dipakai sebagai kunci utama.
     * Hanya gunakan NIK dan fragmen nama sebagai pengaman sekunder jika ID sama sekali tidak ada.
     */
    private fun isRecordMatch(item: HarvestingDto, targetId: String?, targetNik: String?, targetName: String?): Boolean {
        val existing: Map<String, String> = normalizedFieldsForSync(item)

        // LEVEL 1: ID KARTU / BARCODE (Absolute Key)
        val hasTargetId: Boolean = !targetId.isNullOrBlank()
        if (hasTargetId) {
            val existingIds = listOfNotNull(
                existing["idpanencard"]?.uppercase()?.trim()?.takeIf { it.isNotEmpty() },
                existing["barcode"]?.uppercase()?.trim()?.takeIf { it.isNotEmpty() }
            )
            val tid: String = targetId.uppercase().trim()
            // Beyond an exact match, an ID longer than 5 characters matches if the other one
            // contains it. For example, a stored "AB12345" matches a target "X-AB12345", but a
            // 5-character ID must match exactly.
            if (existingIds.any { it == tid || (it.length > 5 && tid.contains(it)) || (tid.length > 5 && it.contains(tid)) }) {
                return true
            }
            // Once a target ID is given, the NIK and name levels are never tried, even if no
            // stored ID matches.
            return false
        }

        // LEVEL 2: NIK
        if (!targetNik.isNullOrBlank()) {
            // The NIK is compared against the first non-blank value of kemandoran, code_pekerja,
            // nama_pekerja or pekerja, not against the nik field.
            if (extractOrgKey(item) == targetNik.uppercase().trim()) return true
        }

        // LEVEL 3: NAMA (Fragmen)
        if (!targetName.isNullOrBlank()) {
            val existingName = existing["name"]?.uppercase()?.trim() ?: ""
            val tn: String = targetName.uppercase().trim()
            // Names use the same rule as IDs: equal, or containment when the contained name is
            // longer than 5 characters.
            if (existingName == tn || (existingName.length > 5 && tn.contains(existingName)) || (tn.length > 5 && existingName.contains(tn))) {
                return true
            }
        }

        return false
    }

    private fun normalizedFieldsForSync(item: HarvestingDto): Map<String, String> {
        return listOf(
            "nodokumen" to item.nodokumen,
            "nodok" to item.nodok,
            "no_dokumen" to item.no_dokumen,
            "nodokumen_asli" to item.nodokumen_asli,
            "id" to item.id,
            "tanggal" to item.tanggal,
            "tgl" to item.tgl,
            "date" to item.date,
            "tgl_panen" to item.tgl_panen,
            "kemandoran" to item.kemandoran,
            "kemandoran_id" to item.kemandoran_id,
            "kemandoran_nama" to item.kemandoran_nama,
            "kdorg" to item.kdorg,
            "afdeling" to item.afdeling,
            "pekerja" to item.pekerja,
            "code_pekerja" to item.code_pekerja,
            "nama_pekerja" to item.nama_pekerja,
            "name" to item.name,
            "nik" to item.nik,
            "karyawan_id" to item.karyawan_id,
            "pemanen_id" to item.pemanen_id,
            "idpanencard" to item.idpanencard,
            "barcode" to item.barcode,
            "isPanen" to item.isPanen,
            "tjanjang_pokok" to item.tjanjang_pokok,
            "janjang_total" to item.janjang_total,
            "blok" to item.blok,
            "tph" to item.tph,
            "tahun_tanam" to item.tahun_tanam,
            "total_brondolan" to item.total_brondolan,
            "tkg_brondolan_rear" to item.tkg_brondolan_rear,
            "basis" to item.basis,
            "premi" to item.premi,
            "premi_tunai" to item.premi_tunai,
            "premi_barisan" to item.premi_barisan,
            "premi_restan" to item.premi_restan,
            "created_at" to item.created_at,
            "updated_at" to item.updated_at
        ).associate { (key, value) -> key to (normalizeScalar(value) ?: "") }
    }

    private fun normalizeScalar(value: Any?): String? {
        val text = when (value) {
            null -> null
            is String -> value.trim().ifEmpty { null }
            is Number -> {
                val d = value.toDouble()
                // Values within 1e-7 of a whole number collapse to an integer string, e.g. 5.0
                // becomes "5"; other values lose trailing zeros, e.g. 2.50 becomes "2.5".
                if (abs(d - round(d)) < 0.0000001) d.toLong().toString()
                else BigDecimal.valueOf(d).stripTrailingZeros().toPlainString()
            }
            is Boolean -> if (value) "1" else "0"
            else -> value.toString().trim().ifEmpty { null }
        } ?: return null
        val trimmed = text.trim()
        // Text that looks like JSON is re-serialised with sorted keys, so the same content
        // compares equal whatever its key order or spacing. Text that fails to parse is kept as it
        // is.
        if (
            (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
            (trimmed.startsWith("[") && trimmed.endsWith("]"))
        ) {
            return try {
                normalizeJsonElement(JsonParser.parseString(trimmed))
            } catch (_: Exception) {
                trimmed
            }
        }
        return trimmed
    }

    private fun normalizeJsonElement(element: JsonElement): String? {
        return when {
            element.isJsonNull -> null
            element.isJsonPrimitive -> normalizeScalar(jsonPrimitiveValue(element))
            element.isJsonObject -> element.asJsonObject
                .entrySet()
                .map { (key, value) -> key to normalizeJsonElement(value) }
                .sortedBy { it.first }
                .joinToString(prefix = "{", postfix = "}") { (key, value) ->
                    "\"$key\":${jsonString(value)}"
                }
            // Null array elements are dropped rather than written as null.
            element.isJsonArray -> element.asJsonArray
                .mapNotNull { normalizeJsonElement(it) }
                .joinToString(prefix = "[", postfix = "]") { jsonString(it) }
            else -> element.toString()
        }
    }

    private fun jsonPrimitiveValue(element: JsonElement): Any? {
        val p = element.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            // A number arrives here as its literal text, so normalizeScalar takes the String
            // branch and "5.0" is not collapsed to "5".
            p.isNumber -> p.asString
            p.isString -> p.asString
            else -> p.asString
        }
    }

    private fun jsonString(value: String?): String {
        if (value == null) return "null"
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    private fun extractOrgKey(item: HarvestingDto): String? {
        listOf(item.kemandoran, item.code_pekerja, item.nama_pekerja, item.pekerja).forEach {
            val clean = it?.trim()?.uppercase(Locale.ROOT)
            // The literal text "NULL" counts as absent, and the next field is tried.
            if (!clean.isNullOrBlank() && clean != "NULL") return clean
        }
        return null
    }

    suspend fun updateLocalPanenCardId(
        context: Context,
        nodokumen: String,
        cardId: String
    ): HarvestingDto = mutex.withLock {
        withContext(Dispatchers.IO) {
            val panenDao = AppDatabase.getDatabase(context).panenDao()
            val units = panenDao.getAllUnits().first()
            // This key is lowercased to match extractNodokumenOrIdInStore, which lowercases
            // document numbers.
            val docKey = nodokumen.trim().lowercase(Locale.ROOT)
            // If several rows share the document, the last one is the one updated.
            val unit = units.lastOrNull { row ->
                extractNodokumenOrIdInStore(row) == docKey
            } ?: error("Local panen not found for nodokumen=$nodokumen")

            val currentDto = PanenMapper.fromMap(unit).copy(idpanencard = cardId, id = null)
            panenDao.deleteByNodok(nodokumen)
            panenDao.insert(PanenMapper.toEntity(currentDto))
            currentDto
        }
    }

    /**
     * Only the local write takes the mutex, so the network call does not block other store
     * operations.
     */
    suspend fun syncServerPanenCardId(
        context: Context,
        api: ApiService,
        item: HarvestingDto
    ): HarvestingDto = withContext(Dispatchers.IO) {
        val remote = api.updateHarvesting(item)
        // A null or blank nodokumen skips the local write, but the server result is still
        // returned.
        val localDoc = normalizeScalar(item.nodokumen)
        if (localDoc != null) {
            upsertSyncedPanenByDoc(context, localDoc, remote)
        }
        remote
    }

    suspend fun upsertSyncedPanenByDoc(
        context: Context,
        localDoc: String,
        remote: HarvestingDto
    ) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val panenDao = AppDatabase.getDatabase(context).panenDao()
                // Ganti baris lokal dengan data yang sudah tersinkron dari server
                panenDao.deleteByNodok(localDoc)
                panenDao.insert(PanenMapper.toEntity(remote))
            }
        }
    }

    suspend fun reconcilePanenForDate(
        context: Context,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kemandoran: String,
        remoteList: List<HarvestingDto>,
        level: String? = null
    ): List<HarvestingDto> = mutex.withLock {
        withContext(Dispatchers.IO) {
            val panenDao = AppDatabase.getDatabase(context).panenDao()
            remoteList.forEach { remote ->
                val doc = normalizeScalar(remote.nodokumen) ?: return@forEach
                panenDao.deleteByNodok(doc)
                panenDao.insert(PanenMapper.toEntity(remote))
            }
            // The rows are re-read after the upserts, so the result holds both the server rows and
            // the local-only rows.
            val units = panenDao.getAllUnits().first()
            units.filter { row ->
                row["tanggal"]?.toString()?.startsWith(dateStr) == true &&
                    (fcba.isBlank() || row["fcba"]?.toString().equals(fcba, ignoreCase = true)) &&
                    (afdeling.isBlank() || row["afdeling"]?.toString().equals(afdeling, ignoreCase = true)) &&
                    (kemandoran.isBlank() || row["kemandoran"]?.toString().equals(kemandoran, ignoreCase = true)) &&
                    (level.isNullOrBlank() || row["level"]?.toString().equals(level, ignoreCase = true))
            }.map { PanenMapper.fromMap(it) }
        }
    }

    suspend fun updateLocalPanenWithReport(
        context: Context,
        reportRows: List<Map<String, Any?>>
    ) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val panenDao = AppDatabase.getDatabase(context).panenDao()
                val units = panenDao.getAllUnits().first()
                reportRows.forEach { report ->
                    val key = extractNodokumenOrIdInStore(report) ?: return@forEach
                    val unit = units.lastOrNull { extractNodokumenOrIdInStore(it) == key } ?: return@forEach
                    // Data laporan menimpa field lokal yang sama
                    val dto = PanenMapper.fromMap(unit + report)
                    panenDao.deleteByNodok(unit["nodokumen"]?.toString() ?: key)
                    panenDao.insert(PanenMapper.toEntity(dto))
                }
            }
        }
    }

    private fun extractNodokumenOrIdInStore(row: Map<String, Any?>): String? {
        // Elvis falls through only on null, so a blank nodokumen hides no_dokumen and nodok, and
        // the id is used instead.
        val doc = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])?.toString()
            ?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        if (doc != null) return doc.lowercase(Locale.ROOT)
        // The id fallback is not lowercased, unlike document numbers.
        return row["id"]?.toString()?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }
}

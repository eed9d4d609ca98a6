package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.UserDto
import java.io.File

// Builds stable keys and import keys for harvesting rows and report rows, applies default
// scope values to a harvesting record, cleans afdeling codes, extracts trailing digits,
// and reads cached users from disk.
class PanenLocalStore {

    fun panenStableKey(dto: HarvestingDto): String {
        fun part(v: String?): String = v.orEmpty().trim().lowercase()
        val doc = normalizeDoc(dto.nodokumen)
        val nik = part(dto.kode_karyawan)
        // Only a positive server id counts; null, zero or negative ids fall through to the
        // document-based keys.
        val serverId = dto.id?.takeIf { it > 0L }?.toString().orEmpty()
        return when {
            serverId.isNotBlank() -> "id:$serverId"
            doc.isNotBlank() && nik.isNotBlank() -> "doc:$doc|nik:$nik"
            doc.isNotBlank() -> "doc:$doc"
            else -> "row:${listOf(dto.tanggal, dto.fcba, dto.afdeling, dto.kemandoran, dto.tph, dto.fieldcode, dto.kode_karyawan, dto.noancak, dto.output, dto.brondol).joinToString("|") { it.orEmpty().trim().lowercase() }}"
        }
    }

    /**
     * Key formats mirror panenStableKey, but with no id or document this returns an empty string
     * instead of a row fallback.
     */
    fun reportRowStableKey(row: Map<String, Any?>): String {
        val doc = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])
            ?.toString().orEmpty().trim().lowercase()
        val nik = (row["kode_karyawan"] ?: row["nik"] ?: row["NIK"] ?: row["fccode"] ?: row["FCCODE"])
            ?.toString().orEmpty().trim().lowercase()
        // Unlike panenStableKey, any non-blank id, including "0", yields an id key here.
        val serverId = row["id"]?.toString()?.trim().orEmpty()
        return when {
            serverId.isNotBlank() -> "id:$serverId"
            doc.isNotBlank() && nik.isNotBlank() -> "doc:$doc|nik:$nik"
            doc.isNotBlank() -> "doc:$doc"
            else -> ""
        }
    }

    private fun panenDocNikKey(dto: HarvestingDto): String {
        val doc = normalizeDoc(dto.nodokumen)
        val nik = dto.kode_karyawan.orEmpty().trim().lowercase()
        return if (doc.isNotBlank() && nik.isNotBlank()) "doc:$doc|nik:$nik" else ""
    }

    private fun panenDocKey(dto: HarvestingDto): String {
        val doc = normalizeDoc(dto.nodokumen)
        return if (doc.isNotBlank()) "doc:$doc" else ""
    }

    /**
     * Server id is ignored. Order is doc+nik, then doc, then a row key that needs date, nik,
     * fieldcode and tph. noancak may be blank. An empty string means no usable key.
     */
    private fun panenImportKey(dto: HarvestingDto): String {
        val docNik = panenDocNikKey(dto)
        if (docNik.isNotBlank()) return docNik

        val doc = panenDocKey(dto)
        if (doc.isNotBlank()) return doc

        val tanggal = normalizeTanggalYmd(dto.tanggal, "")
        val nik = dto.kode_karyawan.orEmpty().trim().lowercase()
        val fieldcode = dto.fieldcode.orEmpty().trim().lowercase()
        val tph = dto.tph.orEmpty().trim().lowercase()
        val noAncak = dto.noancak.orEmpty().trim().lowercase()
        return if (tanggal.isBlank() || nik.isBlank() || fieldcode.isBlank() || tph.isBlank()) "" else {
            "row:$tanggal|$nik|$fieldcode|$tph|$noAncak"
        }
    }

    private fun sanitizeImportedPanen(item: HarvestingDto): HarvestingDto {
        val tanggal = normalizeTanggalYmd(item.tanggal, item.tanggal.orEmpty())
        // Example: id 15 with a blank status becomes "Sent"; a null or 0 id becomes "Draft".
        val fallbackStatus = if ((item.id ?: 0L) > 0L) "Sent" else "Draft"
        val status = item.status_harvesting?.trim().takeIf { !it.isNullOrBlank() } ?: fallbackStatus
        return item.copy(
            tanggal = tanggal.ifBlank { item.tanggal.orEmpty().trim() },
            status_harvesting = status
        )
    }

    private fun reportRowDocNikKey(row: Map<String, Any?>): String {
        val doc = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])
            ?.toString().orEmpty().trim().lowercase()
        val nik = (row["kode_karyawan"] ?: row["nik"] ?: row["NIK"] ?: row["fccode"] ?: row["FCCODE"])
            ?.toString().orEmpty().trim().lowercase()
        return if (doc.isNotBlank() && nik.isNotBlank()) "doc:$doc|nik:$nik" else ""
    }

    private fun reportRowDocKey(row: Map<String, Any?>): String {
        val doc = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])
            ?.toString().orEmpty().trim().lowercase()
        return if (doc.isNotBlank()) "doc:$doc" else ""
    }

    fun withPanenScopeDefaults(
        dto: HarvestingDto,
        tanggal: String,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?
    ): HarvestingDto {
        val t = tanggal.trim()
        val f = fcba.orEmpty().trim()
        val a = afdeling.orEmpty().trim()
        val k = kemandoran.orEmpty().trim()
        // Existing non-blank values always win. The scope only fills blank fields, and a blank
        // scope leaves the original null or blank as is.
        return dto.copy(
            tanggal = dto.tanggal.takeIf { !it.isNullOrBlank() } ?: t.takeIf { it.isNotBlank() } ?: dto.tanggal,
            fcba = dto.fcba.takeIf { !it.isNullOrBlank() } ?: f.takeIf { it.isNotBlank() } ?: dto.fcba,
            afdeling = dto.afdeling.takeIf { !it.isNullOrBlank() } ?: a.takeIf { it.isNotBlank() } ?: dto.afdeling,
            kemandoran = dto.kemandoran.takeIf { !it.isNullOrBlank() } ?: k.takeIf { it.isNotBlank() } ?: dto.kemandoran
        )
    }

    private fun cleanAfd(value: String?): String {
        val raw = value.orEmpty().trim().lowercase()
        val clean = raw.replace(Regex("[^a-z0-9]"), "")
        // " Afd. 3" becomes "afd3", and "3" also becomes "afd3". Empty input gives "afd".
        return if (clean.startsWith("afd")) clean else "afd$clean"
    }

    fun cleanAfdForApi(value: String): String {
        // Longer words are removed before their prefixes; otherwise "AFDELING" would leave
        // "ELING". Example: "Afd 03" becomes "03".
        return value
            .trim()
            .uppercase()
            .replace("AFDELING", "")
            .replace("AFD", "")
            .replace("SECTION", "")
            .replace("SEC", "")
            .replace(Regex("[^A-Z0-9]"), "")
    }

    fun extractTrailingDigitsOrNull(value: String): String? {
        val v = value.trim()
        if (v.isBlank()) return null
        val m = trailingDigitsRegex.find(v)
        // Prefer digits at the end; otherwise take the last digit run anywhere in the value
        val d = m?.groupValues?.getOrNull(1) ?: allDigitsRegex.findAll(v).lastOrNull()?.value
        // Leading zeros are dropped, so "Blok 007" gives "7". A run beyond the Int range gives
        // null.
        return d?.toIntOrNull()?.toString()
    }

    fun loadCachedUsers(context: Context): List<UserDto> {
        // Any read or parse failure yields an empty list. The return for a missing file exits the
        // whole function.
        return runCatching {
            val cacheFile = File(File(context.filesDir, "sync_cache"), "users.json")
            if (!cacheFile.exists()) return emptyList()
            val type = object : TypeToken<List<UserDto>>() {}.type
            Gson().fromJson<List<UserDto>>(cacheFile.readText(), type).orEmpty()
        }.getOrDefault(emptyList())
    }

    companion object {
        private val trailingDigitsRegex = Regex("(\\d+)$")
        private val allDigitsRegex = Regex("\\d+")
    }
}

package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.UserDto
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PanenLocalStore {
    /**
     * The first key whose value is non-null wins, even if that value is blank. The result is
     * trimmed and upper-cased so status checks ignore case.
     */
    private fun extractStatusUpperInStore(row: Map<String, Any?>): String? =
        (row.get("status") ?: row.get("status_panen") ?: row.get("status_panen_spb")
         ?: row.get("status_pengangkutan") ?: row.get("status_pengangkutan_spb"))?.toString()?.trim()?.uppercase()

    /**
     * A blank value, the text "null" (any case) or "-" counts as no transport number and gives
     * null.
     */
    private fun extractNoPengangkutanInStore(row: Map<String, Any?>): String? =
        (row.get("nopengangkutan") ?: row.get("no_pengangkutan") ?: row.get("no_pengangkutan_spb")
         ?: row.get("nopengangkutan_spb") ?: row.get("no_spb") ?: row.get("nospb"))
            ?.toString()?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", true) && it != "-" }

    /**
     * A blank fcba returns the list unchanged, even when afdeling or kemandoran are set.
     */
    internal fun filterByScope(
        list: List<HarvestingDto>,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        level: String? = null,
        cachedUsers: List<UserDto>? = null
    ): List<HarvestingDto> {
        val f = normalizeOptionalAll(fcba)
        val isMGR_KSI = level?.trim()?.uppercase() in listOf("MGR", "KSI")
        // MGR and KSI see every afdeling of the fcba, so their afdeling filter is dropped.
        val effectiveAfd = if (isMGR_KSI) "" else afdeling
        val a = normalizeOptionalAll(effectiveAfd)
        val k = normalizeOptionalAll(kemandoran)
        if (f.isBlank()) return list

        // These levels are never narrowed by kemandoran.
        val isAstLevel = level?.trim()?.uppercase() in listOf("AST", "MD1", "MGR", "KSI")

        return list.filter { dto ->
            val rF = dto.fcba?.trim().orEmpty()
            val rA = dto.afdeling?.trim().orEmpty()
            val rK = dto.kemandoran?.trim().orEmpty()

            val matchF = if (f.isBlank()) true else rF.equals(f, ignoreCase = true)
            val matchA = if (a.isBlank()) true else cleanAfd(rA) == cleanAfd(a)
            val matchK = when {
                isAstLevel -> true
                k.isBlank() -> true
                // When a kemandoran filter is active, rows without a kemandoran are excluded.
                rK.isBlank() -> false
                rK.equals(k, ignoreCase = true) -> true
                else -> {
                    // Otherwise the two values match only if both have trailing digits and those
                    // digits are equal.
                    val menuNum = extractTrailingDigitsOrNull(k)
                    val rowNum = extractTrailingDigitsOrNull(rK)
                    !menuNum.isNullOrBlank() && !rowNum.isNullOrBlank() && menuNum == rowNum
                }
            }

            matchF && matchA && matchK
        }
    }

    suspend fun performFullSync(
        context: Context,
        session: SessionStore,
        api: ApiService,
        dateStr: String,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        kemandoranRaw: String?,
        strictKemandoranOnly: Boolean,
        level: String? = null
    ): List<HarvestingDto> = withContext(Dispatchers.IO) {
        val isMgr = level?.trim()?.uppercase() in listOf("MGR", "KSI")
        val f = normalizeOptionalAll(fcba)
        val a = if (isMgr) "" else normalizeOptionalAll(afdeling)
        // kemandoranRaw is used only when the normalized kemandoran is blank.
        val k = normalizeOptionalAll(kemandoran).ifBlank { normalizeOptionalAll(kemandoranRaw) }
        val rows = loadHarvestingRows(context, session, api, dateStr, f, a, k)
        filterByScope(rows, f, a, k, level)
    }

    internal fun matchesManualScope(
        rF: String?,
        rA: String?,
        rK: String?,
        f: String,
        a: String,
        k: String,
        level: String? = null,
        createdBy: String? = null,
        cachedUsers: List<UserDto>? = null
    ): Boolean {
        fun sameKemandoran(left: String?, right: String?): Boolean {
            val l = left?.trim().orEmpty()
            val r = right?.trim().orEmpty()
            if (l.isBlank() || r.isBlank()) return false
            if (l.equals(r, ignoreCase = true)) return true

            val leftDigits = extractTrailingDigitsOrNull(l)
            val rightDigits = extractTrailingDigitsOrNull(r)
            return !leftDigits.isNullOrBlank() &&
                !rightDigits.isNullOrBlank() &&
                leftDigits == rightDigits
        }

        val isAstLevel = level?.trim()?.uppercase() in listOf("AST", "MD1", "MGR", "KSI")
        val isMgr = level?.trim()?.uppercase() in listOf("MGR", "KSI")
        val effectiveAfd = if (isMgr) "" else a

        // Unlike filterByScope, a row with a blank fcba passes this check.
        if (!f.isBlank() && !rF.isNullOrBlank() && !rF.equals(f, true)) {
            return false
        }
        if (!effectiveAfd.isBlank()) {
            // A row with a blank afdeling fails whenever an afdeling filter is active.
            if (rA.isNullOrBlank()) return false
            val cleanRA = cleanAfd(rA)
            val cleanA = cleanAfd(effectiveAfd)
            if (cleanRA != cleanA) return false
        }
        if (isAstLevel || k.isBlank()) return true

        if (sameKemandoran(rK, k)) return true

        // Fallback: cek via created_by -> user.gangcode.
        val creator = cachedUsers?.let { findUserByCreatedBy(it, createdBy) }
        return sameKemandoran(creator?.gangcode, k)
    }

    private fun hasMeaningfulReportPanenData(row: Map<String, Any?>): Boolean {
        val nik = (row.get("kode_karyawan") ?: row.get("nik") ?: row.get("NIK") ?: row.get("fccode") ?: row.get("FCCODE"))
            ?.toString()
            ?.trim()
            .orEmpty()

        val nama = (row.get("nama_karyawan") ?: row.get("nama") ?: row.get("fcname") ?: row.get("FCNAME") ?: row.get("name") ?: row.get("NAME"))
            ?.toString()
            ?.trim()
            .orEmpty()

        val tph = (row.get("tph") ?: row.get("notph"))
            ?.toString()
            ?.trim()
            .orEmpty()

        val field = (row.get("fieldcode") ?: row.get("blok"))
            ?.toString()
            ?.trim()
            .orEmpty()

        // A missing or non-numeric output counts as 0.0, so only a positive value marks the row as
        // filled.
        val output =
            (row.get("output") ?: row.get("janjang") ?: row.get("JJG"))
                ?.toString()
                ?.trim()
                ?.toDoubleOrNull()
                ?: 0.0

        // Anggap rekap masih kosong jika tidak ada identitas karyawan/TPH/blok/output.
        return nik.isNotBlank() ||
                nama.isNotBlank() ||
                tph.isNotBlank() ||
                field.isNotBlank() ||
                output > 0.0
    }

}

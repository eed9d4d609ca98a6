/*
 * Counts today's attendance rows saved on the device that fall inside the user's estate, section
 * and gang scope, and writes the count to a Compose state. Each call loads every local row and
 * reads the current userPosition value. It then works out the level-dependent scope, filters the
 * rows and overwrites attendanceCount.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.smart.harvestingapp.ui.absensi.buildKemandoranForApi
import com.smart.harvestingapp.ui.absensi.loadLocalAttendance
import com.smart.harvestingapp.ui.absensi.normalizeGang
import com.smart.harvestingapp.ui.absensi.normalizeTanggalYmd

// Counts today's local attendance rows within the user's scope.
internal class AttendanceCountLoader(
    private val context: Context,
    private val gangcode: String?,
    private val level: String?,
    private val normalizedFcba: String,
    private val normalizedAfdeling: String,
    private val userPosition: State<String?>,
    private val today: String,
    private val attendanceCount: MutableState<Int>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val localAttendance = loadLocalAttendance(context)
        val gangcodeRaw = gangcode?.trim().orEmpty()
        val positionRaw = userPosition.value?.trim().orEmpty()
        val levelKey = level?.trim().orEmpty()
        // The API kemandoran code is used when the helper returns one. A blank result falls back
        // to the trimmed gang code, so " G01 " becomes "G01".
        val kemandoran = buildKemandoranForApi(levelKey, gangcodeRaw).ifBlank { gangcodeRaw }
        normalizeGang(gangcodeRaw, positionRaw)
        // MGR, KSI and ADM get an empty section scope, which skips the section check below. Other
        // levels also skip it when normalizedAfdeling is blank.
        val afdelingScope = if (levelKey.equals("MGR", ignoreCase = true) || levelKey.equals("KSI", ignoreCase = true) || levelKey.equals("ADM", ignoreCase = true)) "" else normalizedAfdeling
        // These levels skip both the "BM" check and the kemandoran match below; KRT and MDP count
        // the whole cluster too, as their harvest and transport counts do.
        val isAst = levelKey.equals("AST", ignoreCase = true) || levelKey.equals("MD1", ignoreCase = true) || levelKey.equals("MGR", ignoreCase = true) || levelKey.equals("KSI", ignoreCase = true) || levelKey.equals("ADM", ignoreCase = true)
        val isClusterView = levelKey.equals("KRT", ignoreCase = true) || levelKey.equals("MDP", ignoreCase = true)
        val filtered = localAttendance.filter { row ->
            if (normalizeTanggalYmd(row["tanggal"]?.toString(), today) != today) return@filter false
            // A blank estate code turns the estate filter off. Otherwise a row with no fcba reads
            // as "" and is dropped.
            if (normalizedFcba.isNotBlank()) {
                if (!row["fcba"]?.toString()?.trim().orEmpty().equals(normalizedFcba, ignoreCase = true)) return@filter false
            }
            if (afdelingScope.isNotBlank()) {
                // The section column wins, and the afdeling column is read only when section is
                // blank.
                val section = row["section"]?.toString()?.trim().orEmpty().ifBlank { row["afdeling"]?.toString()?.trim().orEmpty() }
                if (!section.equals(afdelingScope, ignoreCase = true)) return@filter false
            }
            // Rows with a "BM" block number are hidden unless the level sees them.
            if (!isAst && !isClusterView && row["no_ancak"]?.toString()?.trim().orEmpty().contains("BM", ignoreCase = true)) return@filter false
            // Other levels keep a row only if its kemandoran matches, or, when that column is
            // blank, its gang matches. With kemandoran "G01", a row with kemandoran "G02" and gang
            // "G01" is rejected.
            if (!isAst && !isClusterView && kemandoran.isNotBlank()) {
                val rowKemandoran = row["kemandoran"]?.toString()?.trim().orEmpty()
                val rowGang = row["gang"]?.toString()?.trim().orEmpty()
                return@filter (rowKemandoran.isNotBlank() && rowKemandoran.equals(kemandoran, ignoreCase = true)) || (rowKemandoran.isBlank() && rowGang.isNotBlank() && rowGang.equals(kemandoran, ignoreCase = true))
            }
            // Broad and cluster levels reach this line, and so do other levels whose kemandoran is
            // blank.
            true
        }
        // Total absen = jumlah baris absen lokal untuk scope & tanggal hari ini.
        attendanceCount.value = filtered.size
    }
}

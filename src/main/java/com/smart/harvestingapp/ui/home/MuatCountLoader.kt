/*
 * Totals today's transport output saved on the device within the user's scope and writes it to
 * muatCount. The level is normalized, and broad levels have their section and kemandoran scope
 * cleared. The row filtering itself is done by PengangkutanLocalStore. Here the kemandoran scope
 * is the current idkaryawan value, not a gang code.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import com.smart.harvestingapp.util.normalizeSyncLevel

// Sums today's local transport output within the user's scope.
internal class MuatCountLoader(
    private val level: String?,
    private val normalizedFcba: String,
    private val normalizedAfdeling: String,
    private val context: Context,
    private val today: String,
    private val idkaryawan: State<String?>,
    private val muatCount: MutableState<Int>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val levelKey = normalizeSyncLevel(level)
        val afdelingVal = if (levelKey.equals("MGR", ignoreCase = true) || levelKey.equals("KSI", ignoreCase = true) || levelKey.equals("ADM", ignoreCase = true)) "" else normalizedAfdeling
        val kemandoranVal = idkaryawan.value?.trim().orEmpty()
        // AST, MD1, MGR, KSI, ADM, KRT and MDP pass an empty kemandoran, in line with the
        // attendance and harvest counts.
        val effectiveKemandoran = if (levelKey.equals("AST", ignoreCase = true) || levelKey.equals("MD1", ignoreCase = true) || levelKey.equals("MGR", ignoreCase = true) || levelKey.equals("KSI", ignoreCase = true) || levelKey.equals("ADM", ignoreCase = true) || levelKey.equals("KRT", ignoreCase = true) || levelKey.equals("MDP", ignoreCase = true)) "" else kemandoranVal
        val local = PengangkutanLocalStore.loadLocalForScope(context, today, normalizedFcba, afdelingVal, effectiveKemandoran)
        // Each output is parsed as a decimal and cut to a whole number row by row. So "12.7" adds
        // 12, two rows of "1.5" add 2, and null or non-numeric text adds 0.
        muatCount.value = local.sumOf { it.output?.toDoubleOrNull()?.toInt() ?: 0 }
    }
}

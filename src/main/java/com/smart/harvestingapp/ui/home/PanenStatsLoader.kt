/*
 * Works out today's local harvest total and row count within the user's scope and publishes them
 * together as one Pair. The level is only trimmed, and broad levels have their scope values
 * cleared. Filtering is done by PanenLocalStore, which also receives the level itself.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.smart.harvestingapp.ui.absensi.buildKemandoranForApi
import com.smart.harvestingapp.ui.panen.PanenLocalStore

// Sums today's local harvest output and document count within the user's scope.
internal class PanenStatsLoader(
    private val level: String?,
    private val gangcode: String?,
    private val normalizedFcba: String,
    private val normalizedAfdeling: String,
    private val context: Context,
    private val today: String,
    private val panenStats: MutableState<Pair<Int, Int>>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val levelKey = level?.trim().orEmpty()
        val gangKey = gangcode?.trim().orEmpty()
        val isAst = levelKey.equals("AST", ignoreCase = true) || levelKey.equals("MD1", ignoreCase = true) || levelKey.equals("MGR", ignoreCase = true) || levelKey.equals("KSI", ignoreCase = true) || levelKey.equals("ADM", ignoreCase = true)
        val isKrt = levelKey.equals("KRT", ignoreCase = true) || levelKey.equals("MDP", ignoreCase = true)
        // Broad and cluster levels pass an empty kemandoran. Other levels use the API code or, if
        // that is blank, the trimmed gang code.
        val kemandoran = if (isKrt || isAst) "" else buildKemandoranForApi(levelKey, gangKey).ifBlank { gangKey }
        val afdelingFilter = if (levelKey.equals("MGR", ignoreCase = true) || levelKey.equals("KSI", ignoreCase = true) || levelKey.equals("ADM", ignoreCase = true)) "" else normalizedAfdeling
        val local = PanenLocalStore.loadLocalPanenForScope(context, today, normalizedFcba, afdelingFilter, kemandoran, levelKey)
        // Output must parse as a whole number: "12" adds 12, while "12.5", blank or null adds 0,
        // unlike the decimal parsing in the transport count.
        val totalJanjang = local.sumOf { it.output?.toIntOrNull() ?: 0 }
        // The first value is totalJanjang and the second is the number of rows the store returned,
        // so a single state write updates both figures.
        panenStats.value = totalJanjang to local.size
    }
}

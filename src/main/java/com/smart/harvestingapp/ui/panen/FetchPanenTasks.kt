package com.smart.harvestingapp.ui.panen

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Ambil data panen untuk satu kombinasi filter di bawah semaphore.
 * Error dari server diabaikan dan menghasilkan daftar kosong.
 */
suspend fun fetchPanenTasks(
    semaphore: Semaphore,
    service: ApiService,
    baseParamsForFetch: LinkedHashMap<String, String>,
    kodeKaryawan: String,
    isKrtLike: Boolean,
    isAstLike: Boolean,
    combo: Map<String, String>,
    kemandoranRaw: String,
    kemandoran: String,
    strictKemandoranOnly: Boolean
): List<HarvestingDto> {
    // The permit covers the whole request, so the semaphore limits how many of these fetches run
    // at once.
    return semaphore.withPermit {
        val items = runCatching {
            // KRT- or AST-like callers never send a kemandoran filter; otherwise the combo's
            // kemandoran takes priority over the default.
            val extraKemandoranRaw = if (isKrtLike || isAstLike) "" else (combo["kemandoran"] ?: kemandoranRaw)
            val extraKemandoran = if (isKrtLike || isAstLike) "" else (combo["kemandoran"] ?: kemandoran)
            fetchPanenFromServerWithFallback(
                service = service,
                baseParamsForFetch = baseParamsForFetch,
                kodeKaryawan = kodeKaryawan,
                extraKemandoranRaw = extraKemandoranRaw,
                extraKemandoran = extraKemandoran,
                strictKemandoranOnly = strictKemandoranOnly
            )
        }.getOrNull()?.list.orEmpty()
        // Null entries in the server list are dropped.
        items.filterNotNull()
    }
}

/**
 * Asks the server for the panen rows of one query: with the kemandoran as given, then with its raw
 * form, then (unless only the kemandoran may be used) without one. The first answer with rows wins;
 * otherwise the last answer comes back.
 */
internal suspend fun fetchPanenFromServerWithFallback(
    service: ApiService,
    baseParamsForFetch: Map<String, String>,
    kodeKaryawan: String,
    extraKemandoranRaw: String,
    extraKemandoran: String,
    strictKemandoranOnly: Boolean
): PanenFetchResult {
    val base = baseParamsForFetch.filterValues { it.isNotBlank() } +
        (if (kodeKaryawan.isNotBlank()) mapOf("kode_karyawan" to kodeKaryawan) else emptyMap())
    val kemandorans = listOf(extraKemandoran, extraKemandoranRaw).filter { it.isNotBlank() }.distinct()
    val attempts = kemandorans.map { base + ("kemandoran" to it) } +
        (if (strictKemandoranOnly && kemandorans.isNotEmpty()) emptyList() else listOf(base))
    var last = PanenFetchResult(false, emptyList(), base)
    for (params in attempts) {
        val response = service.getPanens(params)
        last = PanenFetchResult(response.isSuccessful, response.body()?.data.orEmpty(), params)
        if (last.ok && last.list.isNotEmpty()) return last
    }
    return last
}

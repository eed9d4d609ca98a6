package com.smart.harvestingapp.ui.panen

import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

private suspend fun kotlinx.coroutines.CoroutineScope.cekPanenResult(
    queryCombos: ArrayList<Map<String, String>>,
    reportMerged: ArrayList<Map<String, Any?>>,
    serverListMerged: ArrayList<HarvestingDto>,
    isKrtLike: Boolean,
    isAstLike: Boolean,
    semaphore: Semaphore,
    api: ApiService,
    kodeKaryawan: String,
    kemandoranRaw: String,
    kemandoran: String,
    strictKemandoranOnly: Boolean
): Boolean {
    // Both task lists are started before any await, so report and panen calls run concurrently,
    // limited by the shared semaphore.
    val reportTasks = queryCombos.map { combo ->
        async {
            // Works on a copy so the untouched combo can still be passed as compareRow.
            val row = LinkedHashMap<String, String>(combo)
            if (isKrtLike || isAstLike) {
                row.remove("kemandoran")
            }
            if (row["section"].isNullOrBlank()) {
                row.remove("section")
            }
            if (row["afdeling"].isNullOrBlank()) {
                row.remove("afdeling")
            }
            reportTask(
                semaphore = semaphore,
                api = api,
                row = row
            )
        }
    }

    val panenTasks = queryCombos.map { combo ->
        async {
            val row = LinkedHashMap<String, String>(combo)
            // Panen queries always drop kemandoran; the original combo still carries it for
            // comparison.
            row.remove("kemandoran")
            if (row["section"].isNullOrBlank()) {
                row.remove("section")
            }
            if (row["afdeling"].isNullOrBlank()) {
                row.remove("afdeling")
            }
            panenTask(
                semaphore = semaphore,
                api = api,
                row = row,
                kodeKaryawan = kodeKaryawan,
                isKrtLike = isKrtLike,
                isAstLike = isAstLike,
                compareRow = combo,
                kemandoranRaw = kemandoranRaw,
                kemandoran = kemandoran,
                strictKemandoranOnly = strictKemandoranOnly
            )
        }
    }

    reportMerged.addAll(reportTasks.awaitAll().flatten())
    // Returns true only if at least one server row was added; empty queryCombos or all-empty
    // results give false.
    return serverListMerged.addAll(panenTasks.awaitAll().flatten())
}

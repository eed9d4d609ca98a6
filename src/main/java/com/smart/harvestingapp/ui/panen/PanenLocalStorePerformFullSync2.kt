package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Pushes pending local rows, pulls server rows for the scope, fetches report rows, merges both
 * into the local store under its lock, and returns the reloaded local rows for the scope.
 */
internal suspend fun performFullSync2(
    level: String?,
    fcba: String?,
    afdeling: String?,
    kemandoran: String?,
    kemandoranRaw: String?,
    context: Context,
    session: SessionStore,
    api: ApiService,
    date: String
): List<HarvestingDto> {
    val lvl = level?.trim()?.uppercase(java.util.Locale.ROOT)
    val isAdm = lvl == "ADM"
    val scopeFcba = PanenLocalStore.normalizeOptionalAll(fcba)
    val scopeAfdeling = PanenLocalStore.normalizeOptionalAll(afdeling)
    val scopeKemandoran = PanenLocalStore.normalizeOptionalAll(kemandoran)
    val scopeKemandoranRaw = PanenLocalStore.normalizeOptionalAll(kemandoranRaw)

    // Push pending local rows before pulling from the server.
    PanenLocalStore.syncPendingLocalPanen(context, session, api)

    // Local rows in scope, taken before any network call.
    val allLocalBefore = PanenLocalStore.loadLocalPanenForScope(context, date, scopeFcba, scopeAfdeling, scopeKemandoran, level)
    // Only used to choose the report source for KRP and MDP below.
    val forceFullPull = allLocalBefore.isEmpty()
    val isKrp = lvl == "KRP"
    val isMdp = lvl == "MDP"
    val rawAfd = PanenLocalStore.normalizeOptionalAll(scopeAfdeling)
    val normalizedKemandoran = PanenLocalStore.normalizeOptionalAll(scopeKemandoran)
    val normalizedKemandoranRaw = PanenLocalStore.normalizeOptionalAll(scopeKemandoranRaw)

    val cleanAfd = PanenLocalStore.cleanAfdForApi(rawAfd)
    val isMgr = lvl in listOf("MGR", "KSI")
    // Afdeling variants: the scope value and its API-cleaned form; a single empty one when no afdeling is chosen.
    val afdVariants = if (rawAfd.isBlank()) listOf("")
                      else if (isMgr) listOf(rawAfd, cleanAfd).distinct().filter { it.isNotBlank() }
                      else listOf(rawAfd, cleanAfd).distinct().filter { it.isNotBlank() }
    
    val isAst = lvl in listOf("AST", "MD1", "MGR", "KSI")
    // These levels query without kemandoran: one empty map gives one request per afdeling variant.
    val kemandoranVariants = if (isAst) {
        listOf(emptyMap())
    } else {
        // KRT and MDP drop kemandoran; both maps then become empty and the distinctBy keeps one.
        val resolvedKemandoran = if (lvl == "KRT" || lvl == "MDP") "" else normalizedKemandoran
        val resolvedKemandoranRaw = if (lvl == "KRT" || lvl == "MDP") "" else normalizedKemandoranRaw

        listOf(mapOf("kemandoran" to resolvedKemandoran), mapOf("kemandoran" to resolvedKemandoranRaw))
            .map { it.filterValues { v -> v.isNotBlank() } }
            .distinctBy { it["kemandoran"].orEmpty().lowercase(java.util.Locale.ROOT) }
    }
    val dates = mutableListOf<String>()
    // A "yyyy-MM" value expands to every day of that month, up to today for the current month.
    if (date.length == 7) {
        val targetYear = date.split("-")[0].toIntOrNull() ?: 0
        // Calendar months are zero-based; a missing month falls back to index 0.
        val targetMonth = (date.split("-")[1].toIntOrNull() ?: 1) - 1
        val now = java.util.Calendar.getInstance()
        val currentYear = now.get(java.util.Calendar.YEAR)
        val currentMonth = now.get(java.util.Calendar.MONTH)
        val currentDay = now.get(java.util.Calendar.DAY_OF_MONTH)
        
        val tempCal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.DAY_OF_MONTH, 1)
            set(java.util.Calendar.YEAR, targetYear)
            set(java.util.Calendar.MONTH, targetMonth)
        }
        val daysInMonth = tempCal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
        
        // For the current month, days after today are not queried.
        val limitDay = if (targetYear == currentYear && targetMonth == currentMonth) currentDay else daysInMonth
        
        for (d in 1..limitDay) {
            dates.add("$date-${String.format(java.util.Locale.US, "%02d", d)}")
        }
    } else {
        dates.add(date)
    }

    // Count is days × afdeling variants × kemandoran variants; 30 days with 2 afdeling variants
    // and 1 kemandoran map gives 60 requests.
    val queryCombos = mutableListOf<Map<String, String>>()
    for (d in dates) {
        val baseParams = mutableMapOf<String, String>()
        baseParams["tanggal"] = d
        if (scopeFcba.isNotBlank()) {
            baseParams["fcba"] = scopeFcba
        }
        
        for (afdVar in afdVariants) {
            for (kvMap in kemandoranVariants) {
                val params = baseParams.toMutableMap()
                // The same value goes in both section and afdeling.
                params["section"] = afdVar
                params["afdeling"] = afdVar
                params.putAll(kvMap)
                queryCombos.add(params)
            }
        }
    }

    val remoteList = mutableListOf<HarvestingDto>()
    val reportRowsAll = mutableListOf<Map<String, Any>>()
    
    // At most 4 requests run at the same time.
    val semaphore = kotlinx.coroutines.sync.Semaphore(4)
    
    // Pre-load users cache for use in filterByScope
    val cachedUsers = PanenLocalStore.loadCachedUsers(context)

    suspend fun fetchRemoteList() {
        coroutineScope {
            val panenJobs = queryCombos.map { qp ->
                async {
                    semaphore.withPermit {
                        val page = PanenLocalStore.fetchAllPanenPages(api, qp)
                        // Only a request with no rows and an error fails; partial rows are kept.
                        // The throw cancels the sibling requests and leaves this function before
                        // anything is saved.
                        if (page.rows.isEmpty() && page.lastError.isNotEmpty()) {
                            throw Exception(page.lastError)
                        }
                        page.rows
                    }
                }
            }
            // Results are appended after awaitAll on this coroutine, so the shared list is never
            // written from parallel requests.
            panenJobs.awaitAll().forEach { remoteList.addAll(it) }
        }
    }

    suspend fun fetchReportRowsForCombos(combos: List<Map<String, String>>) {
        coroutineScope {
            val reportJobs = combos.map { combo ->
                async {
                    semaphore.withPermit {
                        with(loadReportTask(combo, api)) { this }
                    }
                }
            }
            reportJobs.awaitAll().forEach { list -> reportRowsAll.addAll(list) }
        }
    }

    suspend fun reconcileAndSave(
        remotes: List<HarvestingDto>,
        reports: List<Map<String, Any>>,
        isRemoteFetched: Boolean
    ) {
        val scopedRemote = PanenLocalStore.filterByScope(remotes, scopeFcba, scopeAfdeling, scopeKemandoran, level, cachedUsers)
        // Built from all fetched rows, not only scoped ones, so report rows for any fetched
        // document pass the filter below.
        val remoteDocs = remotes.map { PanenLocalStore.normalizeDoc(it.nodokumen) }.filter { it.isNotBlank() }.toSet()
        val localDocs = allLocalBefore.map { PanenLocalStore.normalizeDoc(it.nodokumen) }.filter { it.isNotBlank() }.toSet()
        val allTargetDocs = remoteDocs + localDocs

        // A report row is kept when its document is known; otherwise it has to match the manual scope.
        val scopedReport = reports.filter { row ->
            val doc = PanenLocalStore.extractNodokumenOrIdInStore(row)?.lowercase(java.util.Locale.ROOT) ?: ""
            if (doc.isNotBlank() && allTargetDocs.contains(doc)) {
                true
            } else {
                val rowFcba = (row["fcba"] ?: row["estate"])?.toString()
                val rowAfdeling = (row["afdeling"] ?: row["section"] ?: row["afd"])?.toString()
                val rowKemandoran = (row["kemandoran"] ?: row["kode_kemandoran"])?.toString()
                val rowCreator = (row["created_by"] ?: row["createdby"] ?: row["createdBy"]
                    ?: row["kode_karyawan_kerani"] ?: row["nik_kerani"] ?: row["nik_mandor"]
                    ?: row["nama_karyawan_kerani"] ?: row["nama_kerani"] ?: row["kerani"])?.toString()
                PanenLocalStore.matchesManualScope(
                    rowFcba, rowAfdeling, rowKemandoran, scopeFcba, scopeAfdeling,
                    scopeKemandoran, level, rowCreator, cachedUsers
                )
            }
        }
        val distinctRemote = scopedRemote.distinctBy { PanenLocalStore.panenStableKey(it) }
        val distinctReport = scopedReport.distinctBy { PanenLocalStore.reportRowStableKey(it) }

        var hasResetToDraft = false
        // Read, merge and write happen under one lock so another writer cannot interleave between
        // them.
        PanenLocalStore.mutex.withLock {
            val localList = PanenLocalStore.readPanenUnlocked(context).toMutableList()
            val pendingBefore = localList.count { PanenLocalStore.isLocalPanenPending(it) }
            val merged = PanenLocalStore.reconcileAndMergeInternal(
                context, localList, date, scopeFcba, scopeAfdeling, scopeKemandoran,
                distinctRemote, distinctReport, level, cachedUsers, isRemoteFetched
            )
            val pendingAfter = merged.count { PanenLocalStore.isLocalPanenPending(it) }
            // A rise in pending rows means the merge reset some rows to draft.
            if (pendingAfter > pendingBefore) {
                hasResetToDraft = true
            }
            PanenLocalStore.writePanenUnlocked(context, merged)
        }
        // Rows that went back to pending during the merge are pushed again.
        if (hasResetToDraft) {
            PanenLocalStore.syncPendingLocalPanen(context, session, api)
        }
    }

    fetchRemoteList()

    // Report combos come from the server rows only for ADM, and for KRP/MDP with no local rows in scope;
    // otherwise local rows are added as well.
    val completenessSourceList = if (!isAdm && !((isKrp || isMdp) && forceFullPull)) {
        remoteList + allLocalBefore
    } else {
        remoteList
    }

    // One report request per unique (date, fcba, section) combination.
    val uniqueCombos = completenessSourceList.map { 
        // Rows with no fcba or afdeling give empty strings, which still form a combination.
        val d = PanenLocalStore.normalizeTanggalYmd(it.tanggal, "")
        val f = it.fcba?.trim() ?: ""
        val s = it.afdeling?.trim() ?: ""
        mapOf("tanggal" to d, "fcba" to f, "section" to s, "afdeling" to s)
    }.distinct()

    if (uniqueCombos.isNotEmpty()) {
        fetchReportRowsForCombos(uniqueCombos)
    }
    // The remote fetch succeeded if this line is reached, so true is passed.
    reconcileAndSave(remoteList, reportRowsAll, true)

    // Reloaded so the result reflects the merge and any re-push.
    return PanenLocalStore.loadLocalPanenForScope(context, date, scopeFcba, scopeAfdeling, scopeKemandoran, level)
}

package com.smart.harvestingapp.ui.absensi

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.AttendanceDto

/**
 * Compare local attendance vs server for current active month and return local rows that are missing on server.
 * The caller must already apply filtering scope through [rowScopeFilter] so we don't mix
 * local attendance from other kemandoran/afdeling/role.
 */
suspend fun checkInconsistenciesActiveMonth(
    context: Context,
    api: ApiService,
    fcba: String,
    afdeling: String,
    level: String,
    kemandoranRaw: String,
    position: String,
    rowScopeFilter: (Map<String, Any?>) -> Boolean,
): ActiveMonthConsistencyCheck {
    val (startYmd, endYmd) = computeActiveMonthRangeYmd()
    val local = loadLocalAttendance(context)
    if (local.isEmpty()) return ActiveMonthConsistencyCheck(emptyList(), emptyList())

    val localCandidates = local.filter { row ->
        if (!rowScopeFilter(row)) return@filter false
        // Pending and dirty rows are never reported as mismatching.
        if (isLocalAttendancePending(row)) return@filter false
        if (isLocalAttendanceDirty(row)) return@filter false

        isYmdWithinInclusiveRange(
            ymd = normalizeTanggalYmd(row["tanggal"]?.toString(), startYmd),
            startYmd = startYmd,
            endYmd = endYmd,
        )
    }

    if (localCandidates.isEmpty()) return ActiveMonthConsistencyCheck(emptyList(), emptyList())

    // Use the same query variant logic as download
    val builtKemandoran = buildKemandoranForApi(level, kemandoranRaw)
    val kemandoranKey = builtKemandoran.ifBlank { kemandoranRaw.trim() }
    val legacyGang = normalizeGang(kemandoranRaw, position)
    val queryVariants = buildQueryVariantsForDownload(level, kemandoranRaw, kemandoranKey, legacyGang, legacyGang)

    var serverList: List<AttendanceDto> = emptyList()
    var hasAnySuccessfulResponse = false
    for (variant in queryVariants) {
        // Params are rebuilt for each variant so keys from an earlier variant never carry over.
        val params = checkInconsistenciesActiveMonthBaseParams(startYmd, endYmd, fcba, afdeling)
        params.putAll(variant)
        // Any thrown exception ends the check with empty results, so a network failure never
        // reports local rows as missing.
        val res = runCatching { api.getAbsensis(params) }.getOrElse { return ActiveMonthConsistencyCheck(emptyList(), emptyList()) }
        if (!res.isSuccessful) {
            // Treat 404 as 0 data for that query
            if (res.code() == 404) {
                // A 404 counts as a successful empty answer. If every variant returns 404,
                // serverList stays empty and every candidate with a parseable id is reported.
                hasAnySuccessfulResponse = true
                continue
            }
            return ActiveMonthConsistencyCheck(emptyList(), emptyList())
        }

        val envelope = res.body() ?: return ActiveMonthConsistencyCheck(emptyList(), emptyList())
        if (!envelope.success) return ActiveMonthConsistencyCheck(emptyList(), emptyList())
        hasAnySuccessfulResponse = true

        val list = envelope.data.orEmpty()
        if (list.isNotEmpty()) {
            // The first variant that returns data wins. Later variants are not queried and their
            // rows are never merged.
            serverList = list
            break
        }
    }

    // An empty variant list also lands here and reports nothing.
    if (!hasAnySuccessfulResponse) return ActiveMonthConsistencyCheck(emptyList(), emptyList())

    val serverIds = serverList.map { it.id }.toHashSet()

    val mismatching = localCandidates.filter { row ->
        val id = parseLocalServerId(row["id"]) ?: return@filter false
        id !in serverIds
    }

    return ActiveMonthConsistencyCheck(mismatching, serverList)
}

private fun checkInconsistenciesActiveMonthBaseParams(
    startYmd: String,
    endYmd: String,
    fcba: String,
    afdeling: String,
): LinkedHashMap<String, String> {
    return linkedMapOf<String, String>().apply {
        put("tanggal", startYmd)
        put("tanggal_end", endYmd)
        if (fcba.isNotBlank()) put("fcba", fcba.trim())
        if (afdeling.isNotBlank()) {
            put("afdeling", afdeling.trim())
            // The same afdeling value is sent under both keys.
            put("section", afdeling.trim())
        }
    }
}

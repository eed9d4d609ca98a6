package com.smart.harvestingapp.ui.absensi

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.AttendanceDto
import com.smart.harvestingapp.util.isUploadDiscrepancyExcludedLevel

// Rows of the active month that were synced earlier but no longer exist on the server
// lose their server id and are uploaded again.
suspend fun repairSyncedLocalAttendanceMissingOnServerForActiveMonth(
    context: Context,
    api: ApiService,
    fcba: String,
    afdeling: String,
    level: String,
    kemandoranRaw: String,
    position: String,
    rowScopeFilter: (Map<String, Any?>) -> Boolean
) {
    if (isUploadDiscrepancyExcludedLevel(level)) return

    val (bulanMulaiStr, bulanSelesaiStr) = computeActiveMonthRangeYmd()
    val local = loadLocalAttendance(context)
    if (local.isEmpty()) return

    // This checks for synced, clean rows of the active month before any request, so the network is
    // skipped when nothing could be repaired.
    val hasAnyCandidate = local.any { map ->
        rowScopeFilter(map) &&
            !isLocalAttendancePending(map) &&
            !isLocalAttendanceDirty(map) &&
            isYmdWithinInclusiveRange(
                normalizeTanggalYmd(map["tanggal"]?.toString(), bulanMulaiStr),
                bulanMulaiStr,
                bulanSelesaiStr
            )
    }
    if (!hasAnyCandidate) return

    val scopedLevel = level
    val kemandoranForApi = buildKemandoranForApi(scopedLevel, kemandoranRaw).let { scoped ->
        if (scoped.isNotBlank()) scoped else kemandoranRaw.trim()
    }
    val gangForQuery = normalizeGang(kemandoranRaw, position)
    val queryVariants = buildQueryVariantsForDownload(
        scopedLevel,
        kemandoranRaw,
        kemandoranForApi,
        gangForQuery,
        gangForQuery
    )

    var foundRows: List<AttendanceDto> = emptyList()
    var anySuccessfulResponse = false
    for (variant in queryVariants) {
        val params = baseParams(
            bulanMulaiStr,
            bulanSelesaiStr,
            fcba,
            afdeling
        ).apply { putAll(variant) }
        val resp = try {
            api.getAbsensis(params)
        } catch (_: Throwable) {
            // Any network error, non-404 failure, null body or unsuccessful result stops the
            // repair with no local change.
            return
        }
        if (!resp.isSuccessful) {
            // A 404 only means this query variant has no data.
            if (resp.code() == 404) {
                anySuccessfulResponse = true
                continue
            }
            return
        }
        val body = resp.body() ?: return
        if (!body.success) return
        anySuccessfulResponse = true
        val rows = body.data ?: emptyList()
        if (rows.isNotEmpty()) {
            // Only the first variant that returns rows is compared; rows returned only under later
            // variants are not consulted.
            foundRows = rows
            break
        }
    }
    // Nothing is cleared unless some variant returned rows, because an empty server list would
    // mark every synced local row as missing.
    if (!anySuccessfulResponse || foundRows.isEmpty()) {
        return
    }
    val serverRows = foundRows

    val serverIds = serverRows.asSequence().map { it.id }.toHashSet()
    var changed = false
    var requeuedMissingOnServer = 0
    local.forEach { map ->
        if (!rowScopeFilter(map)) return@forEach
        if (isLocalAttendancePending(map) || isLocalAttendanceDirty(map)) return@forEach
        val tanggal = normalizeTanggalYmd(map["tanggal"]?.toString(), bulanMulaiStr)
        if (!isYmdWithinInclusiveRange(tanggal, bulanMulaiStr, bulanSelesaiStr)) return@forEach
        // Rows without a parsable server id are left untouched.
        val id = parseLocalServerId(map["id"]) ?: return@forEach
        if (!serverIds.contains(id)) {
            map["id"] = null
            map["dirty"] = false
            changed = true
            requeuedMissingOnServer++
        }
    }
    if (changed) {
        writeLocalAttendance(context, local)
    }
    if (requeuedMissingOnServer > 0) {
        // The upload is limited to the same row scope and month range as the repair.
        syncPendingLocalAttendance(context, api) { row -> isRowInScope(rowScopeFilter, bulanMulaiStr, bulanSelesaiStr, row) }
    }
}

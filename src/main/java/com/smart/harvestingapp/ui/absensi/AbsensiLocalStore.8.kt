package com.smart.harvestingapp.ui.absensi

import com.smart.harvestingapp.data.network.ApiEnvelope
import com.smart.harvestingapp.data.network.ApiService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import retrofit2.HttpException

fun mapKemandoranForUpload(level: String, localKem: String): String {
    return localKem.trim().uppercase()
}

fun mapKemandoranForDownload(level: String, serverKem: String): String {
    return serverKem.trim().uppercase()
}

fun buildQueryVariantsForDownload(
    level: String,
    kemandoranRaw: String,
    kemandoranKey: String = "",
    legacyGang: String = "",
    gangRaw: String = "",
): List<Map<String, String>> {
    val lvl = level.trim().uppercase()
    return when (lvl) {
        "MGR", "ADM", "KSI", "AST", "MD1" -> {
            // These levels send one query with no kemandoran filter.
            listOf(mapOf())
        }
        else -> {
            // An explicit key wins, then the built value, then the raw text.
            val normalizedKemandoranKey = kemandoranKey.ifBlank { buildKemandoranForApi(level, kemandoranRaw) }
            val normalizedKey = normalizedKemandoranKey.ifBlank { kemandoranRaw }.trim()
            val primary = mapKemandoranForUpload(level, normalizedKey)
            val out =
                listOfNotNull(
                    mapOf("kemandoran" to primary).takeIf { primary.isNotBlank() },
                )
            // Never empty: with no usable key, one unfiltered query is made.
            if (out.isEmpty()) listOf(mapOf()) else out
        }
    }
}

private fun errorTextFromThrowableOrEnvelope(ex: Throwable?, envelope: ApiEnvelope<*>?): String {
    val msg = envelope?.message
    // A server message takes priority over HTTP status details.
    if (!msg.isNullOrBlank()) return msg
    val http = ex as? HttpException
    if (http != null) {
        // If reading the error body fails, only the status code is reported.
        val body = runCatching { http.response()?.errorBody()?.string()?.trim().orEmpty() }.getOrDefault("")
        val code = http.code()
        return if (body.isNotBlank()) "HTTP $code: $body" else "HTTP $code"
    }
    return ex?.message?.takeIf { it.isNotBlank() } ?: "Gagal sync absensi."
}

// Finds the id of the latest server row matching date, employee and time-in; null on any failure.
private suspend fun findServerAttendanceIdForCreateFallback(
    api: ApiService,
    tanggal: String,
    fcba: String,
    kodeKaryawan: String,
    timeIn: String,
): Long? {
    if (tanggal.isBlank() || fcba.isBlank() || kodeKaryawan.isBlank() || timeIn.isBlank()) return null

    return runCatching {
        val query = mapOf(
            "tanggal" to tanggal,
            "kode_karyawan" to kodeKaryawan,
            "fcba" to fcba,
        )
        val res = api.getAbsensis(query)
        // These returns leave the whole function, since runCatching is inline, so a failed
        // response yields null.
        if (!res.isSuccessful) return null

        val envelope = res.body()
        if (envelope?.success != true) return null

        envelope.data
            .orEmpty()
            .asReversed()
            .firstOrNull { row ->
                val rowTanggal = normalizeTanggalYmd(row.tanggal, fallbackYmd = tanggal)
                val rowTimeIn = (row.time_in ?: "").trim()
                val rowKode = (row.kode_karyawan ?: "").trim()
                // time_in must match exactly, while date and employee code ignore case.
                rowTanggal.equals(tanggal, ignoreCase = true) &&
                    rowKode.equals(kodeKaryawan, ignoreCase = true) &&
                    rowTimeIn == timeIn.trim()
            }
            ?.id
    }.getOrNull()
}

fun computeActiveMonthRangeYmd(nowMillis: Long = System.currentTimeMillis()): Pair<String, String> {
    val loc = Locale.forLanguageTag("id-ID")
    val cal = Calendar.getInstance(loc).apply { timeInMillis = nowMillis }
    val y = cal.get(Calendar.YEAR)
    val m = cal.get(Calendar.MONTH)
    val start =
        Calendar.getInstance(loc).apply {
            // clear() zeroes the time fields so only year, month and day are set.
            clear()
            set(Calendar.YEAR, y)
            set(Calendar.MONTH, m)
            set(Calendar.DAY_OF_MONTH, 1)
        }
    val end =
        Calendar.getInstance(loc).apply {
            clear()
            set(Calendar.YEAR, y)
            set(Calendar.MONTH, m)
            set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH))
        }
    val fmt = SimpleDateFormat("yyyy-MM-dd", loc)
    return fmt.format(start.time) to fmt.format(end.time)
}

fun isYmdWithinInclusiveRange(ymd: String, startYmd: String, endYmd: String): Boolean {
    val d = ymd.trim()
    if (d.isBlank() || startYmd.isBlank() || endYmd.isBlank()) return false
    // Plain string comparison works only for zero-padded yyyy-MM-dd values; d is trimmed but the
    // bounds are not.
    return d >= startYmd && d <= endYmd
}

package com.smart.harvestingapp.ui.absensi

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serialize the read-modify-write access to the local attendance list.
 */
private val attendanceMutex = Mutex()

/**
 * Apakah di lingkup [fcba] / [afdeling] / [mandoran] ini masih ada baris absensi lokal yang
 * pending atau dirty (belum sinkron)?
 */
suspend fun hasUnsyncedLocalAttendanceForHomeScope(
    context: Context,
    fcba: String,
    afdeling: String,
    mandoran: String
): Boolean {
    val rows = loadLocalAttendance(context)
    if (rows.isEmpty()) return false
    return rows.any { row ->
        matchesHomeScopeRow(row, fcba, afdeling, mandoran) &&
            (isLocalAttendancePending(row) || isLocalAttendanceDirty(row))
    }
}

/**
 * Positive numbers or numeric text only; for example " 42 " gives 42, while 0, -5, blank or "null"
 * give null.
 */
fun parseLocalServerId(idAny: Any?): Long? {
    return when (idAny) {
        is Number -> idAny.toLong().takeIf { it > 0L }
        else -> idAny?.toString()?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", true) }?.toLongOrNull()?.takeIf { it > 0L }
    }
}

/**
 * A missing key, false, 0 or any text other than "true" (any case) means not dirty.
 */
fun isLocalAttendanceDirty(map: Map<String, Any?>): Boolean {
    val raw = map["dirty"] ?: return false
    return when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        else -> raw.toString().trim().equals("true", true)
    }
}

/**
 * Perbarui baris lokal terakhir dengan [tanggal] dan [kodeKaryawan] yang sama untuk check out.
 * Mengembalikan server id baris itu (atau [serverIdHint] bila baris belum punya server id).
 */
suspend fun updateLocalAttendanceForCheckout(
    context: Context,
    tanggal: String,
    kodeKaryawan: String,
    timeOut: String,
    locationOut: String,
    serverIdHint: Long?
): Long? {
    // Holding the lock from read to write keeps a concurrent update from overwriting this one.
    attendanceMutex.withLock {
        val list = readAttendanceUnlocked(context)
        // With an empty list the hint is returned without writing or scheduling a sync, but when
        // rows exist and none match, null is returned.
        if (list.isEmpty()) return serverIdHint
        val targetTanggal = tanggal.trim()
        val targetKode = kodeKaryawan.trim()
        var resultId: Long? = null
        var didUpdate = false
        // Scans from the end so only the most recent row for this date and employee is updated;
        // the loop stops after the first match.
        for (idx in list.indices.reversed()) {
            @Suppress("UNCHECKED_CAST")
            val map = list[idx] as MutableMap<String, Any?>
            val rowTanggal = map["tanggal"]?.toString()?.trim().orEmpty()
            val rowKode = map["kode_karyawan"]?.toString()?.trim().orEmpty()
            if (!rowTanggal.equals(targetTanggal, ignoreCase = true) || !rowKode.equals(targetKode, ignoreCase = true)) continue

            val existingTimeOut = map["time_out"]?.toString()?.trim()
            val existingLocationOut = map["location_out"]?.toString()?.trim()
            val existingMandays = (map["mandays"] as? Number)?.toDouble()
                ?: map["mandays"]?.toString()?.trim()?.toDoubleOrNull()

            // Hitung ulang mandays dari time_in sampai timeOut
            val timeInStr = map["time_in"]?.toString()?.trim().orEmpty()
            val schedule = getWorkSchedule()
            val computedMandays = if (timeInStr.isNotBlank()) {
                computeMandays(timeInStr, timeOut, schedule.start, schedule.end)
                    .takeIf { it > 0.0 }
            } else {
                null
            }

            // Null is compared too: a blank time_in or a non-positive result yields null, which
            // differs from any stored number.
            val mandaysChanged = existingMandays != computedMandays
            val noChange = (existingTimeOut ?: "") == timeOut.trim()
                && (existingLocationOut ?: "") == locationOut.trim()
                && !mandaysChanged

            // A pending row takes the positive hint as its id, so it then counts as having a
            // server id and can be marked dirty below.
            if (isLocalAttendancePending(map) && serverIdHint != null && serverIdHint > 0L) {
                map["id"] = serverIdHint
            }
            val idFromMap = parseLocalServerId(map["id"])
            resultId = idFromMap ?: serverIdHint
            map["time_out"] = timeOut
            map["location_out"] = locationOut
            map["mandays"] = computedMandays

            // Baris yang sudah punya server id dan berubah perlu disinkronkan ulang
            if (!noChange && idFromMap != null) {
                map["dirty"] = true
            }
            didUpdate = true
            break
        }
        if (didUpdate) {
            writeAttendanceUnlocked(context, list)
            AttendanceSyncScheduler.enqueueOneTime(context)
        }
        return resultId
    }
}

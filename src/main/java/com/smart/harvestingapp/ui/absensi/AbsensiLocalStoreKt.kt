package com.smart.harvestingapp.ui.absensi

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Guards every read-modify-write of the stored list. The Unlocked helpers must only run while
 * holding it. Mutex is not reentrant, so nesting these functions would deadlock.
 */
private val attendanceMutex = Mutex()

suspend fun markLocalAttendanceCleanForServerId(context: Context, serverId: Long) {
    attendanceMutex.withLock {
        val list = readAttendanceUnlocked(context)
        if (list.isEmpty()) return@withLock
        var changed = false
        for (i in list.indices) {
            val row = list[i]
            // Clears every dirty row carrying this id, not just the first.
            if (parseLocalServerId(row["id"]) == serverId && isLocalAttendanceDirty(row)) {
                row["dirty"] = false
                changed = true
            }
        }
        if (changed) {
            writeAttendanceUnlocked(context, list)
        }
    }
}

suspend fun updateLocalAttendanceServerId(context: Context, kodeKaryawan: String, timeIn: String, serverId: Long) {
    attendanceMutex.withLock {
        val list = readAttendanceUnlocked(context)
        var changed = false
        for (i in list.indices) {
            val row = list[i]
            // Only the first pending row with the same employee code and check-in time gets the id
            if (isLocalAttendancePending(row) &&
                (row["kode_karyawan"]?.toString()?.trim() ?: "").equals(kodeKaryawan, ignoreCase = true) &&
                (row["time_in"]?.toString()?.trim() ?: "") == timeIn
            ) {
                row["id"] = serverId
                changed = true
                break
            }
        }
        if (changed) {
            writeAttendanceUnlocked(context, list)
        }
    }
}

fun buildDynamicMultipartFields(row: Map<String, Any?>): Map<String, RequestBody> {
    val out = mutableMapOf<String, RequestBody>()
    for ((key, valAny) in row) {
        // These keys are never sent as fields.
        if (key == "nama_karyawan" || key == "photo_path" || key == "last_sync_error" || key == "id" || key == "dirty") continue
        if (valAny == null) continue
        val valStr = valAny.toString().trim()
        if (valStr.isNotEmpty() && !valStr.equals("null", ignoreCase = true)) {
            val serverKey = if (key == "no_ancak") "pengancakan" else key
            if (key == "mandays") {
                val mandays = when (valAny) {
                    is Number -> valAny.toDouble()
                    else -> valStr.toDoubleOrNull()
                }
                // Skips zero, negative, unparsable and NaN values.
                if (mandays == null || !(mandays > 0.0)) continue
                // Locale.US keeps the dot as the decimal separator so the trims work. Value is
                // rounded to two places, then trailing zeros and the dot are dropped: 1.5 → "1.50"
                // → "1.5", 2.0 → "2.00" → "2".
                val mandaysStr = String.format(Locale.US, "%.2f", mandays).trimEnd('0').trimEnd('.')
                out[serverKey] = mandaysStr.toRequestBody("text/plain".toMediaType())
            } else {
                out[serverKey] = valStr.toRequestBody("text/plain".toMediaType())
            }
        }
    }
    return out
}

package com.smart.harvestingapp.ui.absensi

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private var cachedAttendanceList: List<Map<String, Any?>>? = null
private val attendanceMutex = Mutex()

suspend fun loadCheckedInNiksForMandor(
    context: Context,
    tanggal: String,
    mandoran: String
): Set<String> {
    val tgl = tanggal.trim()
    if (tgl.isBlank()) return emptySet()
    val list = loadLocalAttendance(context)
    if (list.isEmpty()) return emptySet()
    val mandor = mandoran.trim().uppercase(Locale.ROOT)
    return list
        .asSequence()
        .filter { (it["tanggal"]?.toString()?.trim().orEmpty()).equals(tgl, ignoreCase = true) }
        .filter {
            val km = it["kemandoran"]?.toString()?.trim().orEmpty().uppercase(Locale.ROOT)
            val g = it["gang"]?.toString()?.trim().orEmpty().uppercase(Locale.ROOT)
            // Either field may match the mandoran, even when kemandoran is set and differs.
            km == mandor || g == mandor
        }
        .mapNotNull {
            val nik = it["kode_karyawan"]?.toString()?.trim().orEmpty()
            val timeIn = it["time_in"]?.toString()?.trim().orEmpty()
            // A time_in of "null" means the employee has not checked in.
            if (nik.isBlank() || timeIn.isBlank() || timeIn.equals("null", true)) null else nik
        }
        .toSet()
}


suspend fun loadLocalAttendance(context: Context): List<Map<String, Any?>> {
    // The cached list is served without taking the lock
    cachedAttendanceList?.let { cached -> return cached.map { it.toMutableMap() }.toMutableList() } // Return a copy
    return attendanceMutex.withLock {
        readAttendanceUnlocked(context)
    }
}

suspend fun writeLocalAttendance(context: Context, list: List<Map<String, Any?>>) = attendanceMutex.withLock {
    writeAttendanceUnlocked(context, list)
}

fun isLocalAttendancePending(map: Map<String, Any?>): Boolean {
    val idAny = map["id"]
    val idStr = idAny?.toString()?.trim().orEmpty()
    val idNum = when (idAny) {
        is Number -> idAny.toLong()
        else -> null
    }
    // A row is pending when its id is missing, blank, the literal "null", or a numeric zero; the
    // string "0" is not a Number, so it does not count as pending.
    return idAny == null || idStr.isBlank() || idStr.equals("null", true) || (idNum != null && idNum == 0L)
}

fun matchesHomeScopeRow(
    row: Map<String, Any?>,
    fcba: String?,
    afdeling: String?,
    mandoran: String?
): Boolean {
    val fcbaTrim = fcba?.trim().orEmpty()
    val afTrim = afdeling?.trim().orEmpty()
    val mandorTrim = mandoran?.trim().orEmpty()

    // A blank filter argument skips that check, so all-blank arguments match every row.
    if (fcbaTrim.isNotBlank()) {
        val fcbaRow = row["fcba"]?.toString()?.trim().orEmpty()
        if (!fcbaRow.equals(fcbaTrim, ignoreCase = true)) return false
    }

    if (afTrim.isNotBlank()) {
        // Section takes precedence, and afdeling is used only when section is blank.
        val afRow = (row["section"]?.toString()?.trim().orEmpty().ifBlank {
            row["afdeling"]?.toString()?.trim().orEmpty()
        })
        if (!afRow.equals(afTrim, ignoreCase = true)) return false
    }

    if (mandorTrim.isNotBlank()) {
        val km = row["kemandoran"]?.toString()?.trim().orEmpty()
        val g = row["gang"]?.toString()?.trim().orEmpty()
        // Gang is consulted only when kemandoran is blank, which is stricter than
        // loadCheckedInNiksForMandor, where either field may match.
        val mandorOk = (km.isNotBlank() && km.equals(mandorTrim, ignoreCase = true)) ||
            (km.isBlank() && g.isNotBlank() && g.equals(mandorTrim, ignoreCase = true))
        if (!mandorOk) return false
    }

    return true
}

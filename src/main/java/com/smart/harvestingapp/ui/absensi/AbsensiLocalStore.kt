package com.smart.harvestingapp.ui.absensi

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private var cachedAttendanceList: List<MutableMap<String, Any?>>? = null
private val attendanceGson = Gson()
private val attendanceMutex = Mutex()

private fun attendanceFile(context: Context): File {
    return File(File(context.filesDir, "sync_cache"), "attendance_local.json")
}

private suspend fun readAttendanceUnlocked(context: Context): MutableList<MutableMap<String, Any?>> {
    cachedAttendanceList?.let {
        // Each row is copied so callers can edit the returned maps without changing the cached
        // rows.
        return it.map { row -> row.toMutableMap() }.toMutableList()
    }
    return withContext(Dispatchers.IO) {
        val list = runCatching {
            val f = attendanceFile(context)
            if (!f.exists()) return@runCatching mutableListOf()
            val type = object : TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
            val parsed: List<Map<String, Any?>> = attendanceGson.fromJson(f.readText(), type) ?: emptyList()
            parsed.map { it.toMutableMap() }.toMutableList()
        }.getOrDefault(mutableListOf())
        cachedAttendanceList = list
        list.map { it.toMutableMap() }.toMutableList()
    }
}

private suspend fun writeAttendanceUnlocked(context: Context, list: List<Map<String, Any?>>) {
    val copy: MutableList<MutableMap<String, Any?>> = list.map { it.toMutableMap() }.toMutableList()
    pruneOldAttendanceRecords(copy)
    // The cache is updated before the disk write, so later reads see the new list even if the
    // write fails silently.
    cachedAttendanceList = copy.map { it.toMutableMap() }.toMutableList()
    withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(context.filesDir, "sync_cache").apply { if (!exists()) mkdirs() }
            val f = File(dir, "attendance_local.json")
            f.writeText(attendanceGson.toJson(copy))
        }
    }
}

private fun deleteLocalAttendancePhotoIfExists(row: Map<String, Any?>) {
    val p = row["photo_path"]?.toString()?.trim().orEmpty()
    // A stored "null" text counts as no path.
    if (p.isBlank() || p.equals("null", ignoreCase = true)) return
    runCatching {
        val f = File(p)
        if (f.exists()) f.delete()
    }
}

/**
 * Baris lokal boleh dihapus saat prune bulanan bila sudah punya id server & bukan draft edit.
 */
private fun isAttendanceEligibleForMonthlyPrune(row: Map<String, Any?>): Boolean =
    parseLocalServerId(row["id"]) != null && !isLocalAttendanceDirty(row)

private fun pruneOldAttendanceRecords(list: MutableList<MutableMap<String, Any?>>) {
    val cal = Calendar.getInstance()
    val currentDay = cal.get(Calendar.DAY_OF_MONTH)
    val currentYear = cal.get(Calendar.YEAR)
    // Current day, year and month are read first because the same calendar is reassigned to each
    // row's date below.
    val currentMonth = cal.get(Calendar.MONTH)

    // Tanggal 1–5: baris bulan sebelumnya belum dihapus.
    if (currentDay < 6) return

    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    list.removeAll { row ->
        if (!isAttendanceEligibleForMonthlyPrune(row)) return@removeAll false
        val dateStr = normalizeTanggalYmd(row["tanggal"]?.toString(), fallbackYmd = "")
        // Rows whose date cannot be parsed are kept.
        val date = runCatching { sdf.parse(dateStr) }.getOrNull() ?: return@removeAll false
        cal.time = date
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH)
        // On the 10th of month 3, rows from month 2 or any earlier year are removed, while rows
        // from month 3 stay.
        val isOldMonth = y < currentYear || (y == currentYear && m < currentMonth)
        if (isOldMonth) {
            // The photo file is deleted as soon as the row is dropped, before the list is saved.
            deleteLocalAttendancePhotoIfExists(row)
            true
        } else {
            false
        }
    }
}

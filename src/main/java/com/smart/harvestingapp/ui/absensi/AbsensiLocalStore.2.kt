package com.smart.harvestingapp.ui.absensi

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Guards every read-modify-write of the attendance list; the *Unlocked helpers assume the caller
 * already holds it, and Mutex is not reentrant.
 */
private val attendanceMutex = Mutex()

/**
 * Hapus data absensi bulan sebelumnya (hanya mulai tanggal 6 bulan berjalan).
 * - Hanya row yang lolos isAttendanceEligibleForMonthlyPrune yang dihapus.
 * - Penghapusan foto mengikuti row yang dihapus.
 * Mengembalikan true bila ada row yang dihapus.
 */
suspend fun prunePreviousMonthAttendanceIfNeeded(context: Context): Boolean = attendanceMutex.withLock {
    val list = readAttendanceUnlocked(context)
    if (list.isEmpty()) return@withLock false

    val now = Calendar.getInstance()
    // Previous-month rows are kept until day 6.
    if (now.get(Calendar.DAY_OF_MONTH) < 6) return@withLock false

    val currentYear = now.get(Calendar.YEAR)
    val currentMonth = now.get(Calendar.MONTH) // 0..11
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    var changed = false

    val iterator = list.iterator()
    while (iterator.hasNext()) {
        val row = iterator.next()
        if (!isAttendanceEligibleForMonthlyPrune(row)) continue

        val tanggal = normalizeTanggalYmd(row["tanggal"]?.toString(), "")
        // Rows with unparseable dates are kept.
        val d = runCatching { fmt.parse(tanggal) }.getOrNull() ?: continue
        val rowCal = Calendar.getInstance().apply { time = d }
        val rowYear = rowCal.get(Calendar.YEAR)
        val rowMonth = rowCal.get(Calendar.MONTH)
        // Comparing the year first makes a December row from last year count as previous, even
        // though its month index 11 is above the current one.
        val isPreviousMonth = (rowYear < currentYear) || (rowYear == currentYear && rowMonth < currentMonth)

        if (isPreviousMonth) {
            deleteLocalAttendancePhotoIfExists(row)
            iterator.remove()
            changed = true
        }
    }

    if (changed) writeAttendanceUnlocked(context, list)
    changed
}

fun normalizeGang(gang: String, position: String): String {
    val g = gang.trim().uppercase()
    return when {
        // For example, " md01" with KR.PANEN becomes "PN01". MD with any other position stays
        // unchanged.
        g.startsWith("MD") && (position.equals("KR.PANEN", true) || position.equals("MD.PANEN", true)) ->
            "PN${g.drop(2)}"
        g.startsWith("MD") && (position.equals("KR.TRANS", true) || position.equals("MD.TRANS", true)) ->
            "BM${g.drop(2)}"
        // Prefix MT dinormalkan ke BM
        g.startsWith("MT") -> "BM${g.drop(2)}"
        else -> g
    }
}

/**
 * Null gives an empty string.
 */
fun buildKemandoranKey(level: String?, mandoranRaw: String?): String {
    val m = mandoranRaw?.trim()?.uppercase().orEmpty()
    return m
}

fun buildKemandoranForApi(level: String?, mandoranRaw: String?): String {
    val m = mandoranRaw?.trim()?.uppercase().orEmpty()
    return m
}

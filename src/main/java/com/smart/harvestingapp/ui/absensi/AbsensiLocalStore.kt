/*
 * Keeps attendance rows as a JSON list of string-keyed maps under the app's files directory,
 * mirrors them in memory, and syncs them with the server through ApiService. Changes run under
 * attendanceMutex as a read, edit, write cycle over readAttendanceUnlocked and
 * writeAttendanceUnlocked, and each write also prunes synced, clean rows of earlier months. A row
 * is pending while its id is missing, blank, the text null or the number 0, and dirty while its
 * dirty flag is set. syncPendingLocalAttendance creates pending rows and updates rows that have a
 * time_out. Other helpers compare the active month with the server, build multipart bodies,
 * compute mandays and read device data.
 */
package com.smart.harvestingapp.ui.absensi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.ApiEnvelope
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.AttendanceDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.util.isUploadDiscrepancyExcludedLevel
import com.smart.harvestingapp.util.isUploadSyncExcludedLevel
import java.io.File
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * In-memory mirror of the rows last read from or written to disk. Null means the next read goes to
 * the file. Readers always get copied maps, so editing a returned row never changes this list.
 */
private var cachedAttendanceList: List<MutableMap<String, Any?>>? = null
private val attendanceGson = Gson()
/**
 * Guards every read, edit, write cycle on the file. The functions named Unlocked expect the caller
 * to hold it already. A kotlinx Mutex is not reentrant, so calling a locking function from inside
 * withLock would suspend forever.
 */
private val attendanceMutex = Mutex()

private fun attendanceFile(context: Context): File {
    // Single file holding all local attendance rows, in the sync_cache folder of the app's private
    // files directory.
    return File(File(context.filesDir, "sync_cache"), "attendance_local.json")
}

private suspend fun readAttendanceUnlocked(context: Context): MutableList<MutableMap<String, Any?>> {
    // On a cache hit, a new list of copied maps is returned, so callers can mutate rows freely
    // before handing the list back to writeAttendanceUnlocked.
    cachedAttendanceList?.let {
        return it.map { row -> row.toMutableMap() }.toMutableList()
    }
    return withContext(Dispatchers.IO) {
        // An unreadable file is moved aside, so the next write does not overwrite its records.
        val list = runCatching {
            val f = attendanceFile(context)
            if (!f.exists()) return@runCatching mutableListOf()
            // With a Map<String, Any?> target, Gson reads JSON numbers back as Double. That is why
            // the id, dirty and mandays checks in this file accept any Number and not only Long or
            // Boolean.
            val type = object : TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
            // An empty file makes Gson return null, which is treated as an empty list rather than
            // as a parse failure.
            val parsed: List<Map<String, Any?>> = attendanceGson.fromJson(f.readText(), type) ?: emptyList()
            parsed.map { it.toMutableMap() }.toMutableList()
        }.getOrElse { attendanceFile(context).let { f -> f.renameTo(File(f.parentFile, "attendance_local.json.corrupt")) }; mutableListOf() }
        // The result is cached even when it is the empty list left after a corrupt file, so the
        // disk is not read again until a write fails.
        cachedAttendanceList = list
        // A second copy is returned so the cached list and the caller's list never share map
        // instances.
        list.map { it.toMutableMap() }.toMutableList()
    }
}

private suspend fun writeAttendanceUnlocked(context: Context, list: List<Map<String, Any?>>) {
    // Copying first means pruning and later caching never alter the list the caller passed in.
    val copy: MutableList<MutableMap<String, Any?>> = list.map { it.toMutableMap() }.toMutableList()
    // Pruning runs on every write, so the saved list can be shorter than the input. Photos of
    // pruned rows are deleted here, before the disk write and whether or not it succeeds.
    pruneOldAttendanceRecords(copy)
    // The cache is updated before the disk write; a failed write drops it, so later reads show
    // what the disk holds.
    cachedAttendanceList = copy.map { it.toMutableMap() }.toMutableList()
    withContext(Dispatchers.IO) {
        runCatching {
            // The sync_cache folder is created on the first write. The whole list is serialized
            // and the file is replaced each time.
            val dir = File(context.filesDir, "sync_cache").apply { if (!exists()) mkdirs() }
            val f = File(dir, "attendance_local.json")
            f.writeText(attendanceGson.toJson(copy))
        }.onFailure { cachedAttendanceList = null }
    }
}

private fun deleteLocalAttendancePhotoIfExists(row: Map<String, Any?>) {
    // The stored path may be missing, blank or the literal text null, all meaning no photo.
    val p = row["photo_path"]?.toString()?.trim().orEmpty()
    if (p.isBlank() || p.equals("null", ignoreCase = true)) return
    // A failed delete or a bad path is ignored, so pruning never fails because of a photo.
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
    // The same Calendar is reused below to decode each row's date, which is safe only because
    // today's day, year and month are read out first.
    val cal = Calendar.getInstance()
    val currentDay = cal.get(Calendar.DAY_OF_MONTH)
    val currentYear = cal.get(Calendar.YEAR)
    val currentMonth = cal.get(Calendar.MONTH)

    // Tanggal 1–5: baris bulan sebelumnya belum dihapus.
    if (currentDay < 6) return

    // Rows whose date cannot be normalized to yyyy-MM-dd fail to parse and are kept.
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    list.removeAll { row ->
        if (!isAttendanceEligibleForMonthlyPrune(row)) return@removeAll false
        // The empty fallback makes a missing or unrecognised date fail the parse below, so such
        // rows stay.
        val dateStr = normalizeTanggalYmd(row["tanggal"]?.toString(), fallbackYmd = "")
        val date = runCatching { sdf.parse(dateStr) }.getOrNull() ?: return@removeAll false
        cal.time = date
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH)
        // Compares only year and month. For example, on the 6th of March, rows from February and
        // from any month of an earlier year are removed, while rows from March remain.
        val isOldMonth = y < currentYear || (y == currentYear && m < currentMonth)
        if (isOldMonth) {
            deleteLocalAttendancePhotoIfExists(row)
            true
        } else {
            false
        }
    }
}

/**
 * Clears the dirty flag on every row carrying this server id, not just the first one. The file is
 * rewritten only if at least one row changed.
 */
suspend fun markLocalAttendanceCleanForServerId(context: Context, serverId: Long) {
    attendanceMutex.withLock {
        val list = readAttendanceUnlocked(context)
        if (list.isEmpty()) return@withLock
        var changed = false
        for (i in list.indices) {
            val row = list[i]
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

/**
 * Links a locally created row to the id the server assigned. The employee code is compared without
 * regard to case, while time_in must match the trimmed text exactly.
 */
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
                // Stored as a Long here, but once it has gone through the file it comes back as a
                // Double. parseLocalServerId accepts both forms.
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

/**
 * Turns a stored row into text/plain multipart fields for the create call. Each key is sent under
 * its own name, apart from the local-only keys skipped below and no_ancak, which is renamed.
 */
fun buildDynamicMultipartFields(row: Map<String, Any?>): Map<String, RequestBody> {
    val out = mutableMapOf<String, RequestBody>()
    for ((key, valAny) in row) {
        // These keys hold the display name, the local photo file, the last error message, the
        // server id and the edit flag, none of which is sent as a field.
        if (key == "nama_karyawan" || key == "photo_path" || key == "last_sync_error" || key == "id" || key == "dirty") continue
        if (valAny == null) continue
        val valStr = valAny.toString().trim()
        if (valStr.isNotEmpty() && !valStr.equals("null", ignoreCase = true)) {
            // The server expects no_ancak under the name pengancakan. The update payload in
            // syncPendingLocalAttendance does the same rename.
            val serverKey = if (key == "no_ancak") "pengancakan" else key
            if (key == "mandays") {
                val mandays = when (valAny) {
                    is Number -> valAny.toDouble()
                    else -> valStr.toDoubleOrNull()
                }
                // The negated comparison also drops NaN, because NaN > 0.0 is false.
                if (mandays == null || !(mandays > 0.0)) continue
                // Formats to two decimals, then strips trailing zeros and a bare dot. For example,
                // 0.5 becomes "0.50" and then "0.5", 1.0 becomes "1.00", then "1." and then "1",
                // and 0.333 becomes "0.33".
                val mandaysStr = String.format(Locale.US, "%.2f", mandays).trimEnd('0').trimEnd('.')
                out[serverKey] = mandaysStr.toRequestBody("text/plain".toMediaType())
            } else {
                out[serverKey] = valStr.toRequestBody("text/plain".toMediaType())
            }
        }
    }
    return out
}

/**
 * Hapus data absensi bulan sebelumnya (hanya mulai tanggal 6 bulan berjalan).
 * - Hanya row yang lolos isAttendanceEligibleForMonthlyPrune yang dihapus.
 * - Penghapusan foto mengikuti row yang dihapus.
 * Mengembalikan true bila ada row yang dihapus.
 */
suspend fun prunePreviousMonthAttendanceIfNeeded(context: Context): Boolean = attendanceMutex.withLock {
    // Same age rule as pruneOldAttendanceRecords, but it reports whether anything was removed. The
    // write below prunes again, which finds nothing further to drop.
    val list = readAttendanceUnlocked(context)
    if (list.isEmpty()) return@withLock false

    val now = Calendar.getInstance()
    // Days 1 to 5 of a month keep the previous month's rows, so the function returns false then
    // even when old rows exist.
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
        val d = runCatching { fmt.parse(tanggal) }.getOrNull() ?: continue
        // A fresh Calendar is created for each row, in the device's default time zone, the same as
        // now.
        val rowCal = Calendar.getInstance().apply { time = d }
        val rowYear = rowCal.get(Calendar.YEAR)
        val rowMonth = rowCal.get(Calendar.MONTH)
        val isPreviousMonth = (rowYear < currentYear) || (rowYear == currentYear && rowMonth < currentMonth)

        if (isPreviousMonth) {
            deleteLocalAttendancePhotoIfExists(row)
            iterator.remove()
            changed = true
        }
    }

    // The file is written only when a row was removed, and the returned flag matches that.
    if (changed) writeAttendanceUnlocked(context, list)
    changed
}

/**
 * Upper-cases and trims the gang code, then swaps its first two letters by prefix. For example,
 * "md05" with position KR.PANEN gives "PN05", "MD05" with MD.TRANS gives "BM05", "MT03" gives
 * "BM03" for any position, and "MD05" with any other position stays "MD05".
 */
fun normalizeGang(gang: String, position: String): String {
    val g = gang.trim().uppercase()
    return when {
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
 * Ignores level and returns the trimmed, upper-cased input, or an empty string for null.
 * buildKemandoranForApi below returns the same value.
 */
fun buildKemandoranKey(level: String?, mandoranRaw: String?): String {
    val m = mandoranRaw?.trim()?.uppercase().orEmpty()
    return m
}

fun buildKemandoranForApi(level: String?, mandoranRaw: String?): String {
    val m = mandoranRaw?.trim()?.uppercase().orEmpty()
    return m
}

// Pastikan field kemandoran konsisten per record untuk kombinasi FCBA+AFD+mandoranRaw.
// Record yang kemandorannya masih kode mentah / kosong diperbarui ke kode kemandoran untuk API.
suspend fun ensureLocalKemandoranKeyForScope(
    context: Context,
    fcba: String?,
    afdeling: String?,
    level: String?,
    mandoranRaw: String?,
) {
    val raw = mandoranRaw?.trim().orEmpty()
    val desired = buildKemandoranForApi(level, raw).trim()
    val lvlUpper = level?.trim()?.uppercase(Locale.ROOT)
    // Users at these levels skip the whole update, as do calls with a blank raw code.
    val isAstOrAbove = lvlUpper == "AST" || lvlUpper == "MD1" || lvlUpper == "MGR" || lvlUpper == "KSI"
    if (isAstOrAbove) return
    if (raw.isBlank() || desired.isBlank()) return

    val fcbaKey = fcba?.trim().orEmpty()
    val afdelingKey = afdeling?.trim().orEmpty()

    attendanceMutex.withLock {
        val list = readAttendanceUnlocked(context)
        var changed = false
        for (item in list) {
            // A blank fcba or afdeling argument matches every row for that field. Otherwise the
            // row must match ignoring case.
            if (fcbaKey.isNotBlank() && item["fcba"]?.toString()?.trim()?.equals(fcbaKey, ignoreCase = true) != true) continue
            if (afdelingKey.isNotBlank()) {
                // The row's section is compared when it is set, and its afdeling only when section
                // is blank.
                val secOrAfd = item["section"]?.toString()?.trim().orEmpty().ifBlank { item["afdeling"]?.toString()?.trim().orEmpty() }
                if (!secOrAfd.equals(afdelingKey, ignoreCase = true)) continue
            }
            val kem = item["kemandoran"]?.toString()?.trim().orEmpty()
            val kemRaw = item["kemandoran_raw"]?.toString()?.trim().orEmpty()
            // Rows whose kemandoran starts with MD or PN form one family and MT or BM the other. A
            // row is never moved to a desired code of the other family, while a blank kemandoran
            // belongs to neither and may be filled.
            val kemFamily = kem.startsWith("MD", ignoreCase = true) || kem.startsWith("PN", ignoreCase = true)
            val kemFamilyRaw = kem.startsWith("MT", ignoreCase = true) || kem.startsWith("BM", ignoreCase = true)
            val desiredIsMd = desired.startsWith("MD", ignoreCase = true) || desired.startsWith("PN", ignoreCase = true)
            val desiredIsMt = desired.startsWith("MT", ignoreCase = true) || desired.startsWith("BM", ignoreCase = true)

            // Jangan pindahkan record lintas family MD <-> MT.
            if ((kemFamily && desiredIsMt) || (kemFamilyRaw && desiredIsMd)) continue

            // A row matches when its kemandoran equals the raw code, or when kemandoran is blank
            // and kemandoran_raw equals it. For example, raw "md05" with a row holding kemandoran
            // "" and kemandoran_raw "MD05" gets kemandoran "MD05".
            val matchByCode = kem.equals(raw, ignoreCase = true)
            val matchByRawOnly = kem.isBlank() && kemRaw.equals(raw, ignoreCase = true)
            val rawMatches = matchByCode || matchByRawOnly
            if (!rawMatches) continue

            if (!kem.equals(desired, ignoreCase = true)) {
                item["kemandoran"] = desired
                changed = true
            }
            // Isi kemandoran_raw bila kosong, tapi jangan ubah kalau sudah terisi
            if (kemRaw.isBlank()) {
                item["kemandoran_raw"] = raw
                changed = true
            }
        }
        if (changed) writeAttendanceUnlocked(context, list)
    }
}

/**
 * Returns the digits at the end of the trimmed text, or the last digit run when the text ends
 * otherwise, or null. For example, "AB12" gives "12", "A12B7C" gives "7", and "ABC" gives null.
 */
private fun extractTrailingDigitsOrNull(value: String): String? {
    val v = value.trim()
    if (v.isBlank()) return null
    val tail = Regex("(\\d+)$").find(v)?.groupValues?.getOrNull(1)
    if (tail != null) return tail
    val anyDigits = Regex("\\d+").findAll(v).lastOrNull()?.value
    return anyDigits
}

/**
 * Reduces a date or timestamp to yyyy-MM-dd, returning fallbackYmd for blank or unrecognised
 * input. The steps are tried in order: zoned ISO timestamp, a leading yyyy-MM-dd, then day-first
 * formats.
 */
fun normalizeTanggalYmd(raw: String?, fallbackYmd: String): String {
    val v = raw?.trim().orEmpty()
    if (v.isBlank()) return fallbackYmd

    // ISO timestamp (UTC or with offset) -> convert to local date (timezone device)
    if (v.contains("T") && (v.endsWith("Z") || v.substringAfter("T").contains("+") || v.substringAfter("T").contains("-"))) {
        // Only values with a T and either a trailing Z or a sign after the T get here. A sign in
        // the time part also passes this test, and if no pattern parses it the value falls through
        // to the checks below.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        )
        for (pattern in formats) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // A quoted 'Z' is a literal, so without UTC the time would be read in the
                    // device zone. The XXX patterns read the offset from the text.
                    if (pattern.endsWith("'Z'")) {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                }.parse(v)
            }.getOrNull()
            if (parsed != null) {
                // The instant is re-expressed in the device zone, so the day can shift. For
                // example, 20:00 UTC on a UTC+7 device becomes 03:00 on the next calendar day.
                val localSdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getDefault() }
                return localSdf.format(parsed)
            }
        }
    }

    // Already YYYY-MM-DD (optionally with suffix)
    val ymd = Regex("^\\d{4}-\\d{2}-\\d{2}").find(v)?.value
    // Anything starting with four digits, dash, two, dash, two keeps only that prefix, including
    // timestamps without a zone, whose time part is dropped.
    if (ymd != null) return ymd

    // Fallback common formats (id-ID dd/MM/yyyy)
    val candidates = listOf("dd-MM-yyyy", "dd/MM/yyyy")
    for (pattern in candidates) {
        // Day-first text such as 01-05-2024 or 01/05/2024 is parsed and rewritten as 2024-05-01.
        val parsed = runCatching { SimpleDateFormat(pattern, Locale.forLanguageTag("id-ID")).parse(v) }.getOrNull()
        if (parsed != null) {
            return SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("id-ID")).format(parsed)
        }
    }

    return fallbackYmd
}

suspend fun saveLocalAttendance(context: Context, payload: Map<String, Any>) {
    attendanceMutex.withLock {
        val list = readAttendanceUnlocked(context)
        list.add(payload.toMutableMap())
        // The new row is stored as given and may still be old enough to be pruned by this write.
        // The scheduler call below runs only after the lock is released.
        writeAttendanceUnlocked(context, list)
    }
    // Jadwalkan sinkronisasi absensi.
    AttendanceSyncScheduler.enqueueOneTime(context)
}

/**
 * Returns an upper-case, colon-separated hardware address, or the Android ID when none is usable,
 * or "-" when neither can be read.
 */
fun resolveMacAddress(context: Context): String {
    // Coba ambil dari network interface.
    val macFromInterfaces = runCatching {
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        // wlan0 or eth0 is preferred. If that interface exists but reports no hardware address,
        // the result is null and the Android ID is used, without trying other interfaces.
        val nif = interfaces.firstOrNull { it.name.equals("wlan0", ignoreCase = true) || it.name.equals("eth0", ignoreCase = true) }
            ?: interfaces.firstOrNull { it.hardwareAddress != null }
        // Each byte becomes two hex digits, so a six-byte address reads like "AA:BB:CC:DD:EE:FF".
        nif?.hardwareAddress?.joinToString(":") { b -> "%02X".format(b) }
    }.getOrNull()?.trim()?.uppercase(Locale.ROOT)

    // Android reports 02:00:00:00:00:00 when the real address is hidden from apps, so that value
    // and all zeros are rejected.
    if (!macFromInterfaces.isNullOrBlank() && macFromInterfaces != "02:00:00:00:00:00" && macFromInterfaces != "00:00:00:00:00:00") {
        return macFromInterfaces
    }

    // Fallback: gunakan Android ID.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.trim()
    return if (!androidId.isNullOrBlank()) androidId else "-"
}

/**
 * Collects the distinct employee codes checked in on the given day. The day is compared with the
 * stored tanggal text as is, without normalizing it.
 */
suspend fun loadCheckedInNiksForDate(context: Context, tanggal: String): Set<String> {
    val day = tanggal.trim()
    if (day.isBlank()) return emptySet()

    val list = loadLocalAttendance(context)
    if (list.isEmpty()) return emptySet()

    return list
        .asSequence()
        .filter { row -> (row["tanggal"]?.toString()?.trim().orEmpty()).equals(day, ignoreCase = true) }
        .mapNotNull { row ->
            val kode = row["kode_karyawan"]?.toString()?.trim().orEmpty()
            val timeIn = row["time_in"]?.toString()?.trim().orEmpty()
            // A row counts only with a non-blank code and a time_in that is neither blank nor the
            // text null. The set removes codes that appear on several rows.
            if (kode.isBlank() || timeIn.isBlank() || timeIn.equals("null", ignoreCase = true)) null else kode
        }
        .toSet()
}

// Hitung unik absensi Non-BM berdasarkan NIK (menghitung orang, bukan status).
suspend fun loadCheckedInNiksForDateNonBm(context: Context, tanggal: String): Set<String> {
    // Unlike loadCheckedInNiksForDate, each row's date is normalized before comparison, and rows
    // whose ancak mentions BM are dropped.
    val day = tanggal.trim()
    if (day.isBlank()) return emptySet()

    val list = loadLocalAttendance(context)
    if (list.isEmpty()) return emptySet()

    return list
        .asSequence()
        .filter { row -> matchesTanggalNonBm(day, row) }
        .filter { row -> passesNonBmFilter(row) }
        .mapNotNull { row -> nonBmNik(row) }
        .toSet()
}

/**
 * A row whose date cannot be read normalizes to "" and never matches a non-blank day.
 */
private fun matchesTanggalNonBm(day: String, row: Map<String, Any?>): Boolean =
    normalizeTanggalYmd(row["tanggal"]?.toString(), "").equals(day, ignoreCase = true)

// Baris dengan ancak "BM" (bongkar muat) tidak dihitung sebagai absensi Non-BM.
private fun passesNonBmFilter(row: Map<String, Any?>): Boolean =
    !row["no_ancak"]?.toString()?.trim().orEmpty().contains("BM", ignoreCase = true)

private fun nonBmNik(row: Map<String, Any?>): String? {
    val kode = row["kode_karyawan"]?.toString()?.trim().orEmpty()
    val timeIn = row["time_in"]?.toString()?.trim().orEmpty()
    return if (kode.isBlank() || timeIn.isBlank() || timeIn.equals("null", ignoreCase = true)) null else kode
}

suspend fun loadCheckedInNiksForMandor(
    context: Context,
    tanggal: String,
    mandoran: String
): Set<String> {
    val tgl = tanggal.trim()
    if (tgl.isBlank()) return emptySet()
    val list = loadLocalAttendance(context)
    if (list.isEmpty()) return emptySet()
    // Rows match when either their kemandoran or their gang equals the mandor code. Both sides are
    // compared trimmed and in upper case.
    val mandor = mandoran.trim().uppercase(Locale.ROOT)
    return list
        .asSequence()
        .filter { (it["tanggal"]?.toString()?.trim().orEmpty()).equals(tgl, ignoreCase = true) }
        .filter {
            val km = it["kemandoran"]?.toString()?.trim().orEmpty().uppercase(Locale.ROOT)
            val g = it["gang"]?.toString()?.trim().orEmpty().uppercase(Locale.ROOT)
            km == mandor || g == mandor
        }
        .mapNotNull {
            val nik = it["kode_karyawan"]?.toString()?.trim().orEmpty()
            val timeIn = it["time_in"]?.toString()?.trim().orEmpty()
            if (nik.isBlank() || timeIn.isBlank() || timeIn.equals("null", true)) null else nik
        }
        .toSet()
}


/**
 * Entry point for read-only callers. It returns copies, so changes must be saved through
 * writeLocalAttendance or one of the locked update functions.
 */
suspend fun loadLocalAttendance(context: Context): MutableList<MutableMap<String, Any?>> {
    // The cached list is served without taking the lock
    cachedAttendanceList?.let { cached -> return cached.map { it.toMutableMap() }.toMutableList() } // Return a copy
    // Only a cache miss takes the lock, so concurrent first reads load the file once.
    return attendanceMutex.withLock {
        readAttendanceUnlocked(context)
    }
}

/**
 * Replaces the stored list under the lock. Because of pruning, the saved list can be shorter than
 * the one passed in.
 */
suspend fun writeLocalAttendance(context: Context, list: List<Map<String, Any?>>) = attendanceMutex.withLock {
    writeAttendanceUnlocked(context, list)
}

/**
 * A row is pending, meaning not yet created on the server, when its id is absent, blank, the text
 * null, or a number equal to 0.
 */
fun isLocalAttendancePending(map: Map<String, Any?>): Boolean {
    val idAny = map["id"]
    val idStr = idAny?.toString()?.trim().orEmpty()
    val idNum = when (idAny) {
        is Number -> idAny.toLong()
        else -> null
    }
    // The text "0" is not pending, because only Number ids are checked for zero.
    return idAny == null || idStr.isBlank() || idStr.equals("null", true) || (idNum != null && idNum == 0L)
}

/**
 * Tests whether a row lies in the given scope. Blank arguments match everything; non-blank ones
 * are compared trimmed and ignoring case.
 */
fun matchesHomeScopeRow(
    row: Map<String, Any?>,
    fcba: String?,
    afdeling: String?,
    mandoran: String?
): Boolean {
    val fcbaTrim = fcba?.trim().orEmpty()
    val afTrim = afdeling?.trim().orEmpty()
    val mandorTrim = mandoran?.trim().orEmpty()

    if (fcbaTrim.isNotBlank()) {
        val fcbaRow = row["fcba"]?.toString()?.trim().orEmpty()
        if (!fcbaRow.equals(fcbaTrim, ignoreCase = true)) return false
    }

    if (afTrim.isNotBlank()) {
        val afRow = (row["section"]?.toString()?.trim().orEmpty().ifBlank {
            row["afdeling"]?.toString()?.trim().orEmpty()
        })
        if (!afRow.equals(afTrim, ignoreCase = true)) return false
    }

    if (mandorTrim.isNotBlank()) {
        val km = row["kemandoran"]?.toString()?.trim().orEmpty()
        val g = row["gang"]?.toString()?.trim().orEmpty()
        // The gang is consulted only when the row's kemandoran is blank, unlike
        // loadCheckedInNiksForMandor, which accepts a gang match even when kemandoran is set.
        val mandorOk = (km.isNotBlank() && km.equals(mandorTrim, ignoreCase = true)) ||
            (km.isBlank() && g.isNotBlank() && g.equals(mandorTrim, ignoreCase = true))
        if (!mandorOk) return false
    }

    return true
}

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
    // Stops at the first in-scope row that is pending or dirty.
    return rows.any { row ->
        matchesHomeScopeRow(row, fcba, afdeling, mandoran) &&
            (isLocalAttendancePending(row) || isLocalAttendanceDirty(row))
    }
}

/**
 * Returns a positive id or null. For example, 123, 123.0 and "123" give 123, but "123.0", "0",
 * "-5" and "null" give null.
 */
fun parseLocalServerId(idAny: Any?): Long? {
    return when (idAny) {
        is Number -> idAny.toLong().takeIf { it > 0L }
        else -> idAny?.toString()?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", true) }?.toLongOrNull()?.takeIf { it > 0L }
    }
}

/**
 * A missing key means clean. A Boolean is used as is, a number counts as dirty when nonzero, and
 * text counts only when it equals true, ignoring case.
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
    // withLock is inline, so the return statements inside leave the whole function and release the
    // lock on the way out.
    attendanceMutex.withLock {
        val list = readAttendanceUnlocked(context)
        // An empty store returns the hint. A non-empty store with no matching row returns null
        // instead, because resultId is never set.
        if (list.isEmpty()) return serverIdHint
        val targetTanggal = tanggal.trim()
        val targetKode = kodeKaryawan.trim()
        var resultId: Long? = null
        var didUpdate = false
        // Walks backwards so the most recently added row for that day and employee is the one
        // updated.
        for (idx in list.indices.reversed()) {
            val map = list[idx]
            val rowTanggal = map["tanggal"]?.toString()?.trim().orEmpty()
            val rowKode = map["kode_karyawan"]?.toString()?.trim().orEmpty()
            // tanggal is compared as stored text, so it must be in the same format the row was
            // saved with.
            if (!rowTanggal.equals(targetTanggal, ignoreCase = true) || !rowKode.equals(targetKode, ignoreCase = true)) continue

            val existingTimeOut = map["time_out"]?.toString()?.trim()
            val existingLocationOut = map["location_out"]?.toString()?.trim()
            // Reads the previous mandays whether it was stored as a number or as text.
            val existingMandays = (map["mandays"] as? Number)?.toDouble()
                ?: map["mandays"]?.toString()?.trim()?.toDoubleOrNull()

            // Hitung ulang mandays dari time_in sampai timeOut
            val timeInStr = map["time_in"]?.toString()?.trim().orEmpty()
            // The schedule comes from today's weekday, not from the row's date. On Sunday it is
            // "-", so the computed mandays is null.
            val schedule = getWorkSchedule()
            val computedMandays = if (timeInStr.isNotBlank()) {
                // For example, with a 07:00 to 14:00 schedule, time_in at 08:30 and timeOut at
                // 14:00 give 330 of 420 minutes, 0.7857, rounded up to 0.79.
                computeMandays(timeInStr, timeOut, schedule.start, schedule.end)
                    .takeIf { it > 0.0 }
            } else {
                null
            }

            // A row counts as unchanged only when time_out, location_out and mandays all match
            // what was stored.
            val mandaysChanged = existingMandays != computedMandays
            val noChange = (existingTimeOut ?: "") == timeOut.trim()
                && (existingLocationOut ?: "") == locationOut.trim()
                && !mandaysChanged

            // A pending row takes the hint id here, so the check below sees an id and marks the
            // row dirty when anything changed.
            if (isLocalAttendancePending(map) && serverIdHint != null && serverIdHint > 0L) {
                map["id"] = serverIdHint
            }
            val idFromMap = parseLocalServerId(map["id"])
            // Returns the row's own id when it has one, otherwise the hint.
            resultId = idFromMap ?: serverIdHint
            map["time_out"] = timeOut
            map["location_out"] = locationOut
            // A null computed mandays is stored as null and replaces any earlier value.
            map["mandays"] = computedMandays

            // Baris yang sudah punya server id dan berubah perlu disinkronkan ulang
            if (!noChange && idFromMap != null) {
                // Rows still without any id stay pending, and the create call will carry the new
                // fields.
                map["dirty"] = true
            }
            didUpdate = true
            break
        }
        if (didUpdate) {
            // The write and the sync request happen whenever a row matched, even when nothing in
            // it changed.
            writeAttendanceUnlocked(context, list)
            AttendanceSyncScheduler.enqueueOneTime(context)
        }
        return resultId
    }
}

// Pushes locally stored attendance rows to the server: pending rows are created, rows with a
// server id and a time_out are updated. Changed rows are saved back; the first error is thrown.
suspend fun syncPendingLocalAttendance(context: Context, api: ApiService, rowFilter: (Map<String, Any?>) -> Boolean) {
    // Works on a loaded copy, and the whole list is written back at the end.
    val all = loadLocalAttendance(context)
    if (all.isEmpty()) return
    val sessionStore = SessionStore(context)
    // A failing session read counts as a blank level.
    val lvl = runCatching { sessionStore.levelFlow.first()?.trim()?.uppercase().orEmpty() }.getOrDefault("")
    if (isUploadSyncExcludedLevel(lvl)) return
    // Reads a field as trimmed text, with null becoming an empty string.
    fun Map<String, Any?>.s(k: String) = this[k]?.toString()?.trim().orEmpty()
    var changed = false
    var firstError: String? = null
    all.forEach { row ->
        if (!rowFilter(row)) return@forEach
        val pending = isLocalAttendancePending(row)
        // A pending row is only created. It is treated as dirty only once it has an id.
        val dirty = !pending && isLocalAttendanceDirty(row)
        if (!pending && !dirty) return@forEach

        val tanggal = row.s("tanggal")
        val kode = row.s("kode_karyawan")
        val jam = row.s("time_in")
        val fcba = row.s("fcba")
        val hadir = row.s("attendance")
        // Incomplete rows are skipped and counted in the thrown error, but no message is stored on
        // the row.
        if (tanggal.isBlank() || kode.isBlank() || jam.isBlank() || fcba.isBlank() || hadir.isBlank()) {
            if (firstError == null) firstError = "Data absensi lokal tidak lengkap (tanggal/kode/time_in/fcba/attendance)."
            return@forEach
        }

        if (pending) {
            val path = row.s("photo_path")
            var resp: ApiEnvelope<AttendanceDto>? = null
            var queueError: Throwable? = null
            try {
                resp = api.createAbsensi(
                    buildDynamicMultipartFields(row),
                    if (path.isBlank()) null else makeImagePart(path)
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                queueError = e
            }
            // When the create call failed or returned no data, look the record up on the server
            val sid = when {
                resp?.success == true -> resp.data?.id
                else -> null
            } ?: findServerAttendanceIdForCreateFallback(
                api = api,
                tanggal = tanggal,
                fcba = fcba,
                kodeKaryawan = kode,
                timeIn = jam
            )

            // Once a row has an id, the update step below runs for it in the same pass when it
            // already has a time_out.
            if (sid != null) {
                row["id"] = sid
                row["last_sync_error"] = null
                changed = true
            } else {
                // The row keeps its pending state and the message, so a later run retries the
                // create.
                val msg = errorTextFromThrowableOrEnvelope(queueError, resp)
                row["last_sync_error"] = msg
                if (firstError == null) firstError = msg
                changed = true
                return@forEach
            }
        }
        // Only rows with a positive id and a real time_out are updated. A dirty row without a
        // time_out stays dirty and gets no error.
        parseLocalServerId(row["id"])?.let { sid ->
            val timeOut = row.s("time_out")
            if (timeOut.isNotBlank() && !timeOut.equals("null", ignoreCase = true)) {
                var updateResp: ApiEnvelope<*>? = null
                var updateError: Throwable? = null
                try {
                    val payload = row.toMutableMap().apply {
                        // Local-only keys are removed, and no_ancak is sent as pengancakan,
                        // matching the create fields.
                        remove("id"); remove("dirty"); remove("last_sync_error"); remove("photo_path")
                        remove("nama_karyawan")
                        if (containsKey("no_ancak")) {
                            val v = remove("no_ancak")
                            if (v != null) put("pengancakan", v)
                        }
                        // Null, blank and "null" values are dropped, so the update never clears a
                        // server field.
                        entries.removeAll { (_, v) -> v == null || v.toString().trim().isEmpty() || v.toString().trim().equals("null", ignoreCase = true) }
                    }
                    updateResp = api.updateAbsensi(sid, payload)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    updateError = e
                }
                // Only a successful envelope clears the dirty flag. Otherwise the row stays dirty
                // and is retried.
                if (updateResp?.success == true) {
                    row["dirty"] = false
                    row["last_sync_error"] = null
                    changed = true
                } else {
                    val msg = errorTextFromThrowableOrEnvelope(updateError, updateResp)
                    row["last_sync_error"] = msg
                    if (firstError == null) firstError = msg
                    changed = true
                }
            }
        }
    }
    // Changed rows are saved before the first error is thrown, so ids and error messages survive a
    // failed run.
    if (changed) writeLocalAttendance(context, all)
    firstError?.let { throw IllegalStateException(it) }
}

/**
 * Both mappings ignore level and return the trimmed, upper-cased code.
 */
fun mapKemandoranForUpload(level: String, localKem: String): String {
    return localKem.trim().uppercase()
}

fun mapKemandoranForDownload(level: String, serverKem: String): String {
    return serverKem.trim().uppercase()
}

/**
 * Returns the kemandoran filters to try when querying server attendance. It returns exactly one
 * map in every case, either empty or holding a single kemandoran entry.
 */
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
            // An empty map means the query has no kemandoran filter, so these levels see the whole
            // scope.
            listOf(mapOf())
        }
        else -> {
            // Uses the given key, else the value built from the raw code, else the raw code
            // itself.
            val normalizedKemandoranKey = kemandoranKey.ifBlank { buildKemandoranForApi(level, kemandoranRaw) }
            val normalizedKey = normalizedKemandoranKey.ifBlank { kemandoranRaw }.trim()
            val primary = mapKemandoranForUpload(level, normalizedKey)
            val out =
                listOfNotNull(
                    mapOf("kemandoran" to primary).takeIf { primary.isNotBlank() },
                )
            // A blank key falls back to an unfiltered query rather than to no query at all.
            if (out.isEmpty()) listOf(mapOf()) else out
        }
    }
}

/**
 * Prefers the server's envelope message, then the HTTP code with the error body, then the
 * exception text, then a fixed message.
 */
private fun errorTextFromThrowableOrEnvelope(ex: Throwable?, envelope: ApiEnvelope<*>?): String {
    val msg = envelope?.message
    if (!msg.isNullOrBlank()) return msg
    val http = ex as? HttpException
    if (http != null) {
        // Reading the error body can fail, and is then treated as an empty body, giving just "HTTP
        // 500", for example.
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
    // Any blank key means no lookup and a null result.
    if (tanggal.isBlank() || fcba.isBlank() || kodeKaryawan.isBlank() || timeIn.isBlank()) return null

    return runCatching {
        val query = mapOf(
            "tanggal" to tanggal,
            "kode_karyawan" to kodeKaryawan,
            "fcba" to fcba,
        )
        val res = api.getAbsensis(query)
        // runCatching is inline, so these returns leave the function with null. Thrown errors
        // become null through getOrNull.
        if (!res.isSuccessful) return null

        val envelope = res.body()
        if (envelope?.success != true) return null

        // Searches from the end of the server list, so the last matching row wins.
        envelope.data
            .orEmpty()
            .asReversed()
            .firstOrNull { row ->
                val rowTanggal = normalizeTanggalYmd(row.tanggal, fallbackYmd = tanggal)
                val rowTimeIn = (row.time_in ?: "").trim()
                val rowKode = (row.kode_karyawan ?: "").trim()
                rowTanggal.equals(tanggal, ignoreCase = true) &&
                    rowKode.equals(kodeKaryawan, ignoreCase = true) &&
                    rowTimeIn == timeIn.trim()
            }
            ?.id
    }.getOrNull()
}

/**
 * Returns the first and last day of the month containing nowMillis as yyyy-MM-dd. For example, any
 * moment in February of a leap year yields the 1st and the 29th.
 */
fun computeActiveMonthRangeYmd(nowMillis: Long = System.currentTimeMillis()): Pair<String, String> {
    val loc = Locale.forLanguageTag("id-ID")
    val cal = Calendar.getInstance(loc).apply { timeInMillis = nowMillis }
    val y = cal.get(Calendar.YEAR)
    val m = cal.get(Calendar.MONTH)
    val start =
        Calendar.getInstance(loc).apply {
            // clear() drops the time of day and other fields, so only year, month and day are set.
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

/**
 * Plain string comparison works because zero-padded yyyy-MM-dd text sorts in date order. Blank
 * bounds or a blank date always give false.
 */
fun isYmdWithinInclusiveRange(ymd: String, startYmd: String, endYmd: String): Boolean {
    val d = ymd.trim()
    if (d.isBlank() || startYmd.isBlank() || endYmd.isBlank()) return false
    return d >= startYmd && d <= endYmd
}

/**
 * Compare local attendance vs server for current active month and return local rows that are missing on server.
 * The caller must already apply filtering scope through [rowScopeFilter] so we don't mix
 * local attendance from other kemandoran/afdeling/role.
 */
class ActiveMonthConsistencyCheck(
    val mismatching: List<MutableMap<String, Any?>>,
    val serverRows: List<AttendanceDto>
)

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
    /**
     * Lists active-month rows that were synced but whose ids are missing from the server's list.
     * Every network or parse failure yields an empty result.
     */
    val (startYmd, endYmd) = computeActiveMonthRangeYmd()
    val local = loadLocalAttendance(context)
    if (local.isEmpty()) return ActiveMonthConsistencyCheck(emptyList(), emptyList())

    /**
     * Only in-scope rows that have an id and are not dirty are compared. Pending and dirty rows
     * still wait for upload.
     */
    val localCandidates = local.filter { row ->
        if (!rowScopeFilter(row)) return@filter false
        if (isLocalAttendancePending(row)) return@filter false
        if (isLocalAttendanceDirty(row)) return@filter false

        // A date that cannot be read normalizes to the first day of the month, so such rows count
        // as in range.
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
    /**
     * This yields one query, because buildQueryVariantsForDownload returns a single map.
     */
    val queryVariants = buildQueryVariantsForDownload(level, kemandoranRaw, kemandoranKey, legacyGang, legacyGang)

    var serverList: List<AttendanceDto> = emptyList()
    var hasAnySuccessfulResponse = false
    for (variant in queryVariants) {
        val params = baseParams(startYmd, endYmd, fcba, afdeling)
        params.putAll(variant)
        // A thrown request ends the check with an empty result instead of propagating the error.
        val res = runCatching { api.getAbsensis(params) }.getOrElse { return ActiveMonthConsistencyCheck(emptyList(), emptyList()) }
        if (!res.isSuccessful) {
            // Treat 404 as 0 data for that query
            if (res.code() == 404) {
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
            serverList = list
            break
        }
    }

    /**
     * Reached only when no query produced a usable answer.
     */
    if (!hasAnySuccessfulResponse) return ActiveMonthConsistencyCheck(emptyList(), emptyList())

    val serverIds = serverList.map { it.id }.toHashSet()

    /**
     * If the server answered with no rows, the id set is empty and every candidate with an id is
     * reported as missing.
     */
    val mismatching = localCandidates.filter { row ->
        val id = parseLocalServerId(row["id"]) ?: return@filter false
        id !in serverIds
    }

    return ActiveMonthConsistencyCheck(mismatching, serverList)
}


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
    // Some levels never run this repair. The check is delegated to
    // isUploadDiscrepancyExcludedLevel.
    if (isUploadDiscrepancyExcludedLevel(level)) return

    val (bulanMulaiStr, bulanSelesaiStr) = computeActiveMonthRangeYmd()
    val local = loadLocalAttendance(context)
    if (local.isEmpty()) return

    // Stops before any network call when no in-scope, synced, clean row falls in the active month.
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

    // Builds the same single query as checkInconsistenciesActiveMonth.
    val kemandoranForApi = buildKemandoranForApi(level, kemandoranRaw).let { scoped ->
        if (scoped.isNotBlank()) scoped else kemandoranRaw.trim()
    }
    val gangForQuery = normalizeGang(kemandoranRaw, position)
    val queryVariants = buildQueryVariantsForDownload(
        level,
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
        // Any request error ends the repair silently, leaving local rows unchanged.
        val resp = try {
            api.getAbsensis(params)
        } catch (_: Throwable) {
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
            foundRows = rows
            break
        }
    }
    // Unlike checkInconsistenciesActiveMonth, an empty server answer changes nothing here, so an
    // empty response never makes rows pending.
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
        val id = parseLocalServerId(map["id"]) ?: return@forEach
        // Clearing the id makes the row pending again. The dirty flag is reset because the create
        // call will carry all fields.
        if (!serverIds.contains(id)) {
            map["id"] = null
            map["dirty"] = false
            changed = true
            requeuedMissingOnServer++
        }
    }
    if (changed) {
        // The cleared ids are saved before the upload, so a failed upload leaves the rows pending
        // for a later run.
        writeLocalAttendance(context, local)
    }
    if (requeuedMissingOnServer > 0) {
        // Re-uploads only in-scope rows of the active month. Errors from the sync are thrown out
        // of this function.
        syncPendingLocalAttendance(context, api) { row -> rowInScopeAndRange(rowScopeFilter, bulanMulaiStr, bulanSelesaiStr, row) }
    }
}

/**
 * Builds the date-range query for the active month. A non-blank afdeling is sent under both the
 * afdeling and the section key, and the map stays mutable so a variant can be merged in.
 */
private fun baseParams(
    startYmd: String,
    endYmd: String,
    fcba: String,
    afdeling: String
): LinkedHashMap<String, String> = linkedMapOf<String, String>().apply {
    put("tanggal", startYmd)
    put("tanggal_end", endYmd)
    if (fcba.isNotBlank()) put("fcba", fcba.trim())
    if (afdeling.isNotBlank()) {
        put("afdeling", afdeling.trim())
        put("section", afdeling.trim())
    }
}

/**
 * Rows whose date cannot be read normalize to startYmd and therefore count as in range.
 */
private fun rowInScopeAndRange(
    rowScopeFilter: (Map<String, Any?>) -> Boolean,
    startYmd: String,
    endYmd: String,
    row: Map<String, Any?>
): Boolean {
    if (!rowScopeFilter(row)) return false
    val t = normalizeTanggalYmd(row["tanggal"]?.toString(), startYmd)
    return isYmdWithinInclusiveRange(t, startYmd, endYmd)
}
/**
 * Maps `ASISTENSI` to `ASSISTENSI`; blank input yields null.
 */
private fun normalizeAttendanceTypeForApi(value: String?): String? {
    val v = value?.trim().orEmpty()
    if (v.isBlank()) return null
    return if (v.equals("ASISTENSI", ignoreCase = true)) "ASSISTENSI" else v
}

/** Share of the scheduled day worked from clock-in to schedule end, rounded up to 0.01 and capped at 1. */
fun computeMandays(
    timeIn: String,
    scheduleStart: String,
    scheduleEnd: String
): Double {
    val st = parseHmToMinutes(scheduleStart)
    val et = parseHmToMinutes(scheduleEnd)
    // A missing schedule, such as "-" on Sunday, or one that does not end after it starts, gives
    // 0.
    if (st == null || et == null || et <= st) return 0.0

    val inMin = parseTimeInToMinutes(timeIn) ?: return 0.0
    // Clocking in before the start is counted from the start. For example, 06:45 on a 07:00 to
    // 14:00 day gives the full 420 minutes and 1.0.
    val effectiveStart = maxOf(st, inMin)
    val workedMinutes = (et - effectiveStart).coerceAtLeast(0)
    if (workedMinutes == 0) return 0.0
    val scheduledMinutes = et - st
    // Rounds up to hundredths. For example, 10:00 on a 07:00 to 14:00 day gives 240/420 = 0.5714,
    // shown as 0.58.
    val raw = ceil((workedMinutes.toDouble() / scheduledMinutes) * 100.0) / 100.0
    return raw.coerceIn(0.0, 1.0)
}

/** Like the three-argument variant, but the worked time also ends at [timeOut] if that is earlier. */
fun computeMandays(
    timeIn: String,
    timeOut: String,
    scheduleStart: String,
    scheduleEnd: String
): Double {
    val st = parseHmToMinutes(scheduleStart)
    val et = parseHmToMinutes(scheduleEnd)
    if (st == null || et == null || et <= st) return 0.0

    // Both values must be "date time" text separated by a space. An ISO value with a T and no
    // space gives 0.
    val inMin = parseTimestampToMinutes(timeIn) ?: return 0.0
    val outMin = parseTimestampToMinutes(timeOut) ?: return 0.0
    val effectiveStart = maxOf(st, inMin)
    // Clocking out after the schedule end counts only up to the end, and clocking out before
    // clocking in gives 0.
    val effectiveEnd = minOf(et, outMin)
    val workedMinutes = (effectiveEnd - effectiveStart).coerceAtLeast(0)
    if (workedMinutes == 0) return 0.0
    val scheduledMinutes = et - st
    // For example, on Friday's 07:00 to 11:30 day, 07:00 to 10:00 gives 180/270 = 0.667, rounded
    // up to 0.67.
    val raw = ceil((workedMinutes.toDouble() / scheduledMinutes) * 100.0) / 100.0
    return raw.coerceIn(0.0, 1.0)
}

private fun parseTimeInToMinutes(timeIn: String): Int? {
    // Takes the second space-separated token and its first five characters. For example, "<date>
    // 08:30:15" yields "08:30", which is 510 minutes.
    val timePart = timeIn.trim().split(" ").getOrNull(1) ?: return null
    return parseHmToMinutes(timePart.take(5))
}

private fun parseTimestampToMinutes(timestamp: String): Int? {
    val timePart = timestamp.trim().split(" ").getOrNull(1) ?: return null
    return parseHmToMinutes(timePart.take(5))
}

/**
 * Returns hours times 60 plus minutes from "H:M" text. "-", blank text, a missing colon or
 * non-numeric parts give null, and "7:05" gives 425.
 */
private fun parseHmToMinutes(hm: String): Int? {
    val t = hm.trim()
    if (t.isBlank() || t == "-") return null
    val parts = t.split(":")
    if (parts.size < 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    return h * 60 + m
}

/**
 * Builds the multipart fields for a new check-in from explicit values, in a fixed order. Required
 * fields are always present, and optional ones appear only when non-blank.
 */
fun buildAbsensiMultipartFields(
    tanggal: String,
    kodeKaryawanMandor: String?,
    kodeKaryawan: String,
    timeIn: String,
    locationIn: String?,
    pengancakan: String?,
    attendanceType: String?,
    fcba: String,
    section: String?,
    gang: String?,
    kemandoran: String?,
    attendance: String,
    idDevice: String?,
    macAddress: String?,
    mandays: Double?,
    statusAttendance: String?,
    fcbaDestination: String?,
    sectionDestination: String?
): Map<String, RequestBody> {
    val fields = linkedMapOf<String, RequestBody>()
    fields["tanggal"] = tanggal.toPlainRequestBody()
    fields["kode_karyawan"] = kodeKaryawan.toPlainRequestBody()
    fields["time_in"] = timeIn.toPlainRequestBody()
    // location_in is sent as an empty field when missing, rather than left out.
    fields["location_in"] = locationIn?.trim().orEmpty().toPlainRequestBody()
    fields["fcba"] = fcba.toPlainRequestBody()
    fields["attendance"] = attendance.toPlainRequestBody()
    // Optional fields are sent only when they are non-blank.
    kodeKaryawanMandor?.trim()?.takeIf { it.isNotBlank() }
        ?.let { fields["kode_karyawan_mandor"] = it.toPlainRequestBody() }
    section?.trim()?.takeIf { it.isNotBlank() }?.let { fields["section"] = it.toPlainRequestBody() }
    gang?.trim()?.takeIf { it.isNotBlank() }?.let { fields["gang"] = it.toPlainRequestBody() }
    kemandoran?.trim()?.takeIf { it.isNotBlank() }?.let { fields["kemandoran"] = it.toPlainRequestBody() }
    // The attendance type is sent after the ASISTENSI spelling has been rewritten.
    normalizeAttendanceTypeForApi(attendanceType)?.let {
        fields["attendance_type"] = it.toPlainRequestBody()
    }
    pengancakan?.trim()?.takeIf { it.isNotBlank() }?.let { fields["pengancakan"] = it.toPlainRequestBody() }
    idDevice?.trim()?.takeIf { it.isNotBlank() }?.let { fields["id_device"] = it.toPlainRequestBody() }
    macAddress?.trim()?.takeIf { it.isNotBlank() }?.let { fields["mac_address"] = it.toPlainRequestBody() }
    // Non-positive mandays are left out, and the rest are formatted as in
    // buildDynamicMultipartFields, so 0.75 is sent as "0.75" and 1.0 as "1".
    mandays?.takeIf { it > 0.0 }?.let {
        val noScientific = String.format(Locale.US, "%.2f", it)
            .trimEnd('0')
            .trimEnd('.')
        fields["mandays"] = noScientific.toPlainRequestBody()
    }
    statusAttendance?.trim()?.takeIf { it.isNotBlank() }?.let {
        fields["status_attendance"] = it.toPlainRequestBody()
    }
    fcbaDestination?.trim()?.takeIf { it.isNotBlank() }?.let {
        fields["fcba_destination"] = it.toPlainRequestBody()
    }
    sectionDestination?.trim()?.takeIf { it.isNotBlank() }?.let {
        fields["section_destination"] = it.toPlainRequestBody()
    }
    return fields
}

/**
 * Every text field is trimmed and sent as text/plain.
 */
private fun String.toPlainRequestBody(): RequestBody =
    trim().toRequestBody("text/plain".toMediaType())

/**
 * Returns null when the file is gone, so the create call is sent without a photo.
 */
fun makeImagePart(filePath: String): MultipartBody.Part? {
    val file = File(filePath)
    if (!file.exists()) return null
    val ext = file.extension.lowercase()
    // The MIME type is guessed from the file extension, with image/jpeg used when the extension is
    // unknown.
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "image/jpeg"
    val body = file.asRequestBody(mime.toMediaType())
    // The photo is sent in the images form field under its own file name.
    return MultipartBody.Part.createFormData("images", file.name, body)
}

/**
 * Returns "lat, lng" from the newest last-known fix, or "-" when location permission is missing,
 * no fix exists or anything throws.
 */
fun getCoordinate(context: Context): String {
    val fineGranted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val coarseGranted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    if (!fineGranted && !coarseGranted) return "-"

    return try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)
        // Asks every enabled provider, skips those that throw, and keeps the fix with the latest
        // timestamp. It never requests a new fix.
        val last = providers.mapNotNull { p ->
            try { lm.getLastKnownLocation(p) } catch (e: Throwable) { null }
        }.maxByOrNull { it.time } ?: return "-"
        "${last.latitude}, ${last.longitude}"
    } catch (e: Throwable) {
        "-"
    }
}

/**
 * Picks the schedule from today's weekday.
 */
fun getWorkSchedule(): WorkSchedule {
    return when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
        // These days and Saturday run 07:00 to 14:00, 420 minutes. Friday runs 07:00 to 11:30, 270
        // minutes, and Sunday's "-" makes computeMandays return 0.
        Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY -> WorkSchedule("07:00", "14:00", null)
        Calendar.FRIDAY -> WorkSchedule("07:00", "11:30", "Jumat")
        Calendar.SATURDAY -> WorkSchedule("07:00", "14:00", null)
        else -> WorkSchedule("-", "-", "Libur")
    }
}

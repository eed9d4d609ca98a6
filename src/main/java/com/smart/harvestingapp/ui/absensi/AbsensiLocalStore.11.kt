package com.smart.harvestingapp.ui.absensi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil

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
        // The same afdeling value goes under both the afdeling and the section key.
        put("afdeling", afdeling.trim())
        put("section", afdeling.trim())
    }
}

private fun rowInScopeAndRange(
    rowScopeFilter: (Map<String, Any?>) -> Boolean,
    startYmd: String,
    endYmd: String,
    row: Map<String, Any?>
): Boolean {
    // Rows outside the scope are rejected before their date is examined.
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
    // Also rules out a zero-length schedule, which would divide by zero below.
    if (st == null || et == null || et <= st) return 0.0

    val inMin = parseTimeInToMinutes(timeIn) ?: return 0.0
    val effectiveStart = maxOf(st, inMin)
    val workedMinutes = (et - effectiveStart).coerceAtLeast(0)
    if (workedMinutes == 0) return 0.0
    val scheduledMinutes = et - st
    // Schedule 07:00–14:00 is 420 minutes; clocking in at 08:15 leaves 345 worked, 345/420 =
    // 0.821, rounded up to 0.83. Clocking in before 07:00 counts from 07:00 and gives 1.0.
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

    val inMin = parseTimestampToMinutes(timeIn) ?: return 0.0
    val outMin = parseTimestampToMinutes(timeOut) ?: return 0.0
    val effectiveStart = maxOf(st, inMin)
    val effectiveEnd = minOf(et, outMin)
    val workedMinutes = (effectiveEnd - effectiveStart).coerceAtLeast(0)
    if (workedMinutes == 0) return 0.0
    val scheduledMinutes = et - st
    val raw = ceil((workedMinutes.toDouble() / scheduledMinutes) * 100.0) / 100.0
    return raw.coerceIn(0.0, 1.0)
}

private fun parseTimeInToMinutes(timeIn: String): Int? {
    // Expects "date time" separated by one space; any other shape yields null, so mandays becomes
    // 0. take(5) drops seconds.
    val timePart = timeIn.trim().split(" ").getOrNull(1) ?: return null
    return parseHmToMinutes(timePart.take(5))
}

private fun parseTimestampToMinutes(timestamp: String): Int? {
    val timePart = timestamp.trim().split(" ").getOrNull(1) ?: return null
    return parseHmToMinutes(timePart.take(5))
}

private fun parseHmToMinutes(hm: String): Int? {
    val t = hm.trim()
    // "-" is the placeholder schedule on non-working days, so mandays there is always 0.
    if (t.isBlank() || t == "-") return null
    val parts = t.split(":")
    if (parts.size < 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    return h * 60 + m
}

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
    // location_in is always sent, as an empty string when missing.
    fields["location_in"] = locationIn?.trim().orEmpty().toPlainRequestBody()
    fields["fcba"] = fcba.toPlainRequestBody()
    fields["attendance"] = attendance.toPlainRequestBody()
    // Optional fields are sent only when they are non-blank.
    kodeKaryawanMandor?.trim()?.takeIf { it.isNotBlank() }
        ?.let { fields["kode_karyawan_mandor"] = it.toPlainRequestBody() }
    section?.trim()?.takeIf { it.isNotBlank() }?.let { fields["section"] = it.toPlainRequestBody() }
    gang?.trim()?.takeIf { it.isNotBlank() }?.let { fields["gang"] = it.toPlainRequestBody() }
    kemandoran?.trim()?.takeIf { it.isNotBlank() }?.let { fields["kemandoran"] = it.toPlainRequestBody() }
    normalizeAttendanceTypeForApi(attendanceType)?.let {
        fields["attendance_type"] = it.toPlainRequestBody()
    }
    pengancakan?.trim()?.takeIf { it.isNotBlank() }?.let { fields["pengancakan"] = it.toPlainRequestBody() }
    idDevice?.trim()?.takeIf { it.isNotBlank() }?.let { fields["id_device"] = it.toPlainRequestBody() }
    macAddress?.trim()?.takeIf { it.isNotBlank() }?.let { fields["mac_address"] = it.toPlainRequestBody() }
    // Zero or negative mandays are not sent at all.
    mandays?.takeIf { it > 0.0 }?.let {
        // Locale.US keeps a dot as the decimal separator. 0.5 becomes "0.50" and then "0.5"; 1.0
        // becomes "1.00", then "1.", then "1".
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
 * Every text field is trimmed here, including the required ones.
 */
private fun String.toPlainRequestBody(): RequestBody =
    trim().toRequestBody("text/plain".toMediaType())

fun makeImagePart(filePath: String): MultipartBody.Part? {
    val file = File(filePath)
    // A missing file gives no part, so the request goes without an image.
    if (!file.exists()) return null
    val ext = file.extension.lowercase()
    // An unknown extension falls back to image/jpeg.
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "image/jpeg"
    val body = file.asRequestBody(mime.toMediaType())
    return MultipartBody.Part.createFormData("images", file.name, body)
}

fun getCoordinate(context: Context): String {
    val fineGranted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val coarseGranted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    // "-" means no coordinate: no permission, no known fix, or any error.
    if (!fineGranted && !coarseGranted) return "-"

    return try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)
        // A provider that throws is skipped so the others still count; the newest fix across
        // enabled providers wins.
        val last = providers.mapNotNull { p ->
            try { lm.getLastKnownLocation(p) } catch (e: Throwable) { null }
        }.maxByOrNull { it.time } ?: return "-"
        "${last.latitude}, ${last.longitude}"
    } catch (e: Throwable) {
        "-"
    }
}

fun getWorkSchedule(): WorkSchedule {
    // Uses the device's current weekday, not the attendance date.
    return when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
        Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY -> WorkSchedule("07:00", "14:00", null)
        Calendar.FRIDAY -> WorkSchedule("07:00", "11:30", "Jumat")
        Calendar.SATURDAY -> WorkSchedule("07:00", "14:00", null)
        else -> WorkSchedule("-", "-", "Libur")
    }
}

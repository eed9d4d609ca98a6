package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes the read-modify-write of the local attendance list so concurrent saves in this
 * process don't overwrite each other.
 */
private val attendanceMutex = Mutex()

fun normalizeTanggalYmd(raw: String?, fallbackYmd: String): String {
    val v = raw?.trim().orEmpty()
    if (v.isBlank()) return fallbackYmd

    // ISO timestamp (UTC or with offset) -> convert to local date (timezone device)
    if (v.contains("T") && (v.endsWith("Z") || v.substringAfter("T").contains("+") || v.substringAfter("T").contains("-"))) {
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        )
        for (pattern in formats) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // With a quoted 'Z' the pattern reads it as plain text, so UTC must be set
                    // explicitly; the XXX patterns take the offset from the string itself.
                    if (pattern.endsWith("'Z'")) {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                }.parse(v)
            }.getOrNull()
            if (parsed != null) {
                // Formatting in the device's time zone can move the day: an instant at 20:00Z
                // falls on the next local day on a UTC+7 device.
                val localSdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getDefault() }
                return localSdf.format(parsed)
            }
        }
    }

    // Already YYYY-MM-DD (optionally with suffix)
    val ymd = Regex("^\\d{4}-\\d{2}-\\d{2}").find(v)?.value
    if (ymd != null) return ymd

    // Fallback common formats (id-ID dd/MM/yyyy)
    val candidates = listOf("dd-MM-yyyy", "dd/MM/yyyy")
    for (pattern in candidates) {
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
        writeAttendanceUnlocked(context, list)
    }
    // Jadwalkan sinkronisasi absensi.
    AttendanceSyncScheduler.enqueueOneTime(context)
}

fun resolveMacAddress(context: Context): String {
    // Coba ambil dari network interface.
    val macFromInterfaces = runCatching {
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val nif = interfaces.firstOrNull { it.name.equals("wlan0", ignoreCase = true) || it.name.equals("eth0", ignoreCase = true) }
            ?: interfaces.firstOrNull { it.hardwareAddress != null }
        nif?.hardwareAddress?.joinToString(":") { b -> "%02X".format(b) }
    }.getOrNull()?.trim()?.uppercase(Locale.ROOT)

    // Interface addresses of all zeros or 02:00:00:00:00:00 carry no device identity, so they fall
    // through to the Android ID.
    if (!macFromInterfaces.isNullOrBlank() && macFromInterfaces != "02:00:00:00:00:00" && macFromInterfaces != "00:00:00:00:00:00") {
        return macFromInterfaces
    }

    // Fallback: gunakan Android ID.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.trim()
    // "-" is returned when neither source yields a value.
    return if (!androidId.isNullOrBlank()) androidId else "-"
}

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
            // A literal "null" string in time_in counts as not checked in.
            if (kode.isBlank() || timeIn.isBlank() || timeIn.equals("null", ignoreCase = true)) null else kode
        }
        .toSet()
}

// Hitung unik absensi Non-BM berdasarkan NIK (menghitung orang, bukan status).
suspend fun loadCheckedInNiksForDateNonBm(context: Context, tanggal: String): Set<String> {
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

package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.BusinessUnitDto
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.network.VehicleDto
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This holds the application context, so the ViewModel keeps no Activity alive.
     */
    private val context: Context = application
    // --- Session & user context ---
    private lateinit var sessionFcba: String
    private lateinit var sessionAfd: String
    private var sessionGang: String = ""
    private lateinit var tphScope: Set<Pair<String, String>>

    // --- Filtered/visible lists (derived from input + master) ---
    // Daftar TKBM terfilter sesuai absensi hari ini, gang, fcba, afd
    val filteredTkbmList: List<EmployeeDto>
        get() = runCatching {
            // The getter reruns on every read, so the date is recomputed each time and uses the
            // device's default time zone. A read after midnight switches to the new day. Accessing
            // the lateinit session fields before they are set throws, and getOrElse below turns
            // that into an empty list.
            val todayYmd = SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("id-ID")).format(Date())
            Log.d("FormPengangkutanVM", "=== DEBUG TKBM DIALOG ===")
            Log.d(
                "FormPengangkutanVM",
                "todayYmd: $todayYmd, sessionFcba: $sessionFcba, sessionAfd: $sessionAfd, sessionGang: $sessionGang"
            )
            Log.d("FormPengangkutanVM", "allAttendanceList total size: ${allAttendanceList.size}")
            if (allAttendanceList.isNotEmpty()) {
                allAttendanceList.take(5).forEachIndexed { i, row ->
                    val tgl = row["tanggal"]
                    val fcba = row["fcba"]
                    val afd = row["section"] ?: row["afdeling"]
                    val gang = row["gang"]
                    val kemandoran = row["kemandoran"]
                    Log.d(
                        "FormPengangkutanVM",
                        "Sample $i -> tgl: $tgl, fcba: $fcba, afd: $afd, gang: $gang, kemandoran: $kemandoran"
                    )
                }
            }

            // Attendance of today within the session's estate and division
            val todayAttendance = allAttendanceList.filter { row ->
                val tgl = row["tanggal"]?.toString()?.trim() ?: ""
                val fcba = row["fcba"]?.toString()?.trim() ?: ""
                // "section" takes priority over "afdeling". Both sides are normalized before
                // comparison.
                val afd = (row["section"]?.toString() ?: row["afdeling"]?.toString() ?: "").trim()
                val dateMatch = extractYmdOrNull(tgl) == todayYmd
                val fcbaMatch = normalizeFcba(fcba) == normalizeFcba(sessionFcba)
                val afdMatch = normalizeSection(afd) == normalizeSection(sessionAfd)
                val match = dateMatch && fcbaMatch && afdMatch
                if (match) {
                    Log.d(
                        "FormPengangkutanVM",
                        "Wilayah Match -> emp: ${row["nama_karyawan"]}, tgl: $tgl, fcba: $fcba, afd: $afd, " +
                                "gang: ${row["gang"]}, kemandoran: ${row["kemandoran"]}"
                    )
                }
                match
            }
            Log.d("FormPengangkutanVM", "todayAttendance matching size: ${todayAttendance.size}")

            // The session gang is compared with each row's "kemandoran" value, not its "gang"
            // value. An empty session gang matches only rows whose kemandoran is missing or blank.
            val gangNorm = sessionGang.trim().uppercase()
            todayAttendance
                .filter { row ->
                    (row["kemandoran"]?.toString()?.trim() ?: "").uppercase() == gangNorm
                }
                .map { row ->
                    EmployeeDto(
                        row["kode_karyawan"]?.toString(),
                        row["nama_karyawan"]?.toString(),
                        row["fcba"]?.toString(),
                        row["fctype"]?.toString(),
                        (row["section"] ?: row["afdeling"])?.toString(),
                        row["gang"]?.toString(),
                        row["no_ancak"]?.toString()
                    )
                }
                .distinctBy { it.fccode }
                .also { Log.d("FormPengangkutanVM", "Final mapped and distinct size: ${it.size}") }
        }.getOrElse { e ->
            Log.e("FormPengangkutanVM", "Error in filteredTkbmList: ${e.message}", e)
            emptyList()
        }

    var searchQueryKebun by mutableStateOf("")
    var searchQueryTph by mutableStateOf("")

    // --- Filtered TPH & Kebun for Location Dialog ---
    val filteredTphList: List<TphDto>
        get() = allTphList.filter { tph ->
            val fcba = tph.fcba ?: ""
            val afd = tph.afdeling ?: ""
            val fcbaNorm = normalizeFcba(fcba)
            val afdNorm = normalizeSection(afd)
            // An empty scope means no scope restriction, so every TPH passes this check.
            val inScope = tphScope.isEmpty() || tphScope.any { it.first == fcbaNorm && it.second == afdNorm }
            if (!inScope) {
                false
            } else {
                // The isBlank fallback also lets a query of only spaces match everything,
                // including a TPH with a null fcba.
                val kebunMatch = (tph.fcba?.contains(searchQueryKebun, ignoreCase = true) == true) || searchQueryKebun.isBlank()
                // The TPH query matches either notph or fieldcode.
                val tphMatch = (tph.notph?.contains(searchQueryTph, ignoreCase = true) == true) ||
                        (tph.fieldcode?.contains(searchQueryTph, ignoreCase = true) == true) ||
                        searchQueryTph.isBlank()
                kebunMatch && tphMatch
            }
        }

    // --- UI dialog visibility ---
    var showLocationDialog by mutableStateOf(false)
        /**
         * Dialog visibility can only be changed from inside this ViewModel.
         */
        private set

    var showVehicleDialog by mutableStateOf(false)
        private set

    var showDriverDialog by mutableStateOf(false)
        private set

    var showTkbmDialog by mutableStateOf(false)
        private set

    private fun loadAttendanceData() {
        viewModelScope.launch {
            // The file is read on IO, and the assignment happens back on the viewModelScope
            // dispatcher.
            allAttendanceList = loadLocalAttendance(context)
        }
    }

    private suspend fun loadLocalAttendance(context: Context): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(File(context.filesDir, "sync_cache"), "attendance.json")
                // A missing cache file gives an empty list. Any read or parse failure below also
                // gives an empty list.
                if (!file.exists()) return@withContext emptyList()
                val json = file.readText()
                // For Map<String, Any>, Gson reads JSON numbers as Double, so a numeric code later
                // prints via toString as "123.0" rather than "123".
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                Gson().fromJson(json, type)
            } catch (_: Throwable) {
                emptyList()
            }
        }
    }


    private fun loadEmployeeData() {
        try {
            val file = File(File(context.filesDir, "sync_cache"), "employee.json")
            // If the file is missing or unreadable, the previous list stays as it was. Attendance
            // loading instead resets to an empty list.
            if (file.exists()) {
                val type = object : TypeToken<List<EmployeeDto>>() {}.type
                val emp = Gson().fromJson<List<EmployeeDto>>(file.readText(), type)
                allEmployeeList = emp ?: emptyList()
            }
        } catch (e: Throwable) { /* swallow */ }
    }

    private fun loadVehicleData() {
        try {
            val file = File(File(context.filesDir, "sync_cache"), "vehicle_cnt_dt.json")
            if (file.exists()) {
                val type = object : TypeToken<List<VehicleDto>>() {}.type
                val v = Gson().fromJson<List<VehicleDto>>(file.readText(), type)
                allVehicleList = v ?: emptyList()
            }
        } catch (e: Throwable) { /* swallow */ }
    }

    private fun loadBusinessUnits() {
        try {
            val file = File(File(context.filesDir, "sync_cache"), "businessunit.json")
            if (file.exists()) {
                val type = object : TypeToken<List<BusinessUnitDto>>() {}.type
                val list = Gson().fromJson<List<BusinessUnitDto>>(file.readText(), type)
                businessUnits = list ?: emptyList()
            }
        } catch (_: Throwable) {}
    }

}

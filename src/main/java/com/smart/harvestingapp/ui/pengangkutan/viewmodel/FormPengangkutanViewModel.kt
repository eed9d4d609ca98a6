/*
 * Holds the Compose state of a transport form: a transport type, one destination location,
 * vehicles with their drivers, TKBM workers and the harvest documents scanned or drafted for the
 * trip. At creation it reads the session's fcba, afdeling and gang, builds the allowed TPH scope,
 * then loads business units, vehicles, employees, attendance and TPH from JSON files under
 * filesDir/sync_cache into snapshot lists that the filtered getters feed to the pick dialogs.
 * Harvests become PengangkutanDto rows kept in PengangkutanDraftStore under a DRAFnn id held in
 * currentDraftId. finalizeDraft and submitAndFinalize copy those rows into PengangkutanLocalStore
 * under a generated transport number with status Selesai and drop them from the drafts. The
 * summary methods match rows to field and harvest caches and total janjang and estimated kg per
 * block and planting year.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so the application context, not a screen's context, backs the cache
 * file reads, the SessionStore and the coroutines launched here.
 */
class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    /**
     * Supplies fcba, afdeling, gangcode, employee id and full name; every use in this class takes
     * the first value of the flow, so each read is a one-off snapshot of the session.
     */
    private val sessionStore = SessionStore(context)

    /**
     * Maps dropdown labels to stored type codes; the placeholder maps to an empty code, which
     * isFormValid treats as no type chosen and which keeps updateSelectedType from opening the
     * location dialog.
     */
    private val typeMap = mapOf("-Pilih-" to "", "Langsir" to "1", "Langsung" to "2")
    /**
     * Inverted once so selectedTypeLabel can turn a code back into a label; the three codes are
     * distinct, so no label is lost, and a code outside the map, such as a type loaded from a
     * draft, shows as the placeholder.
     */
    private val reverseTypeMap = typeMap.entries.associate { (k, v) -> v to k }

    /**
     * Holds the code, not the label: "1", "2" or empty. Outside callers go through
     * updateSelectedType, while loadDraft, deleteDraftItem and resetForm write it directly.
     */
    var selectedType by mutableStateOf("")
        private set

    /**
     * addLocation branches on this label, so its one-location rule follows whatever code
     * selectedType holds at that moment.
     */
    val selectedTypeLabel: String
        get() = reverseTypeMap[selectedType] ?: "-Pilih-"

    // --- DATA LISTS ---
    val locations = mutableStateListOf<LocationData>()
    /**
     * Entries arrive only through confirmDriver and loadDraft, so each carries a driver name and
     * NIK; rows built from the form read only the first entry.
     */
    val vehicles = mutableStateListOf<VehicleData>()
    /**
     * Order matters: rows copy the first five entries into tkbm1 to tkbm5 by index, and loadDraft
     * rebuilds the list in that slot order.
     */
    val tkbmList = mutableStateListOf<TkbmData>()

    /**
     * Read by filteredDriverList, which keeps employees of units with fctype W, and by
     * addLocation, which takes fccompanycode from the unit whose fccode equals the location's
     * fcba.
     */
    var businessUnits by mutableStateOf<List<BusinessUnitDto>>(emptyList())
        private set

    /**
     * Feeds the vehicle dialog and supplies the vehicle name copied into rows, found by comparing
     * fccode with the chosen vehicle's code.
     */
    var allVehicleList by mutableStateOf<List<VehicleDto>>(emptyList())
        private set


    // State Vehicle Dialog
    var searchQueryVehicle by mutableStateOf("")


    // State Driver Dialog
    var allEmployeeList by mutableStateOf<List<EmployeeDto>>(emptyList())
        private set

    /**
     * Matched as a lower-cased substring of an employee's fccode or fcname; blank keeps every
     * employee of a W unit.
     */
    var searchQueryDriver by mutableStateOf("")


    // State Attendance Dialog
    var allAttendanceList by mutableStateOf<List<Map<String, Any>>>(emptyList())
        private set

    /**
     * Working selection of the TKBM dialog, cleared each time the dialog opens and copied into
     * tkbmList only by confirmTkbmSelection; entries are identified by fccode.
     */
    var selectedTkbmItems = mutableStateListOf<EmployeeDto>()

    /**
     * Holds only TPH rows whose typetph is "4", as filtered in loadTphData.
     */
    private var allTphList by mutableStateOf<List<TphDto>>(emptyList())

    // Scope of the TPH data, filled by resolveTphScope().
    private var tphScope: Set<Pair<String, String>> = mutableSetOf()

    /**
     * Matched as a case-insensitive substring of tph.fcba; blank matches every TPH in scope.
     */
    var searchQueryKebun by mutableStateOf("")
    /**
     * Matched as a case-insensitive substring of notph or fieldcode; blank matches every TPH in
     * scope.
     */
    var searchQueryTph by mutableStateOf("")


    // Session values
    private var sessionFcba: String = ""
    /**
     * Filled once by the init coroutine and compared, trimmed and upper-cased, with attendance
     * rows in filteredTkbmList; until that coroutine runs they are empty and the TKBM list matches
     * only rows with blank fcba and section.
     */
    private var sessionAfd: String = ""
    /**
     * Compared with the attendance column kemandoran, not the gang column.
     */
    private var sessionGang: String = ""

    /**
     * Session values are read first so resolveTphScope and filteredTkbmList see them; each flow's
     * first value is taken once, so later session changes are not picked up by this instance.
     */
    init {
        viewModelScope.launch {
            // Null becomes empty and surrounding spaces are removed, matching the trimming applied
            // to attendance rows.
            sessionFcba = sessionStore.fcbaFlow.first()?.trim() ?: ""
            sessionAfd = sessionStore.afdelingFlow.first()?.trim() ?: ""
            sessionGang = sessionStore.gangcodeFlow.first()?.trim() ?: ""
            // resolveTphScope suspends on the IO dispatcher and is awaited, so the master loads
            // below begin only after the scope is set.
            resolveTphScope()
            loadBusinessUnits()
            loadVehicleData()
            loadEmployeeData()
            // loadAttendanceData launches its own coroutine and returns at once, so loadTphData
            // runs before the attendance list is filled.
            loadAttendanceData()
            loadTphData()
        }
    }


    /**
     * Rows of the open draft as known in this session; preparePreSubmitSummary reads them with
     * scannedItems, and getPlannedNoPengangkutan falls back to the first one for fcba and
     * afdeling.
     */
    val sessionDraftItems = mutableStateListOf<PengangkutanDto>()
    /**
     * Filled by validateAndAddScannedItem with the local rows that share a scanned document
     * number, so the screen can list them and deleteLocalItem can remove them.
     */
    val localDuplicateItems = mutableStateListOf<PengangkutanDto>()

    /**
     * When non-null, loadAllFields returns this list instead of reading through
     * loadAllFieldsCache.
     */
    var cachedFieldsList: List<Map<String, Any>>? = null
    /**
     * When non-null, loadAllPanenLocal returns this list instead of reading through
     * loadAllPanenLocalCache.
     */
    var cachedPanenLocalList: List<HarvestingDto>? = null

    /**
     * Holds the vehicle picked in the vehicle dialog until confirmDriver attaches a driver and
     * moves it into vehicles; confirmDriver clears it afterwards.
     */
    private var pendingVehicle: VehicleData? = null

    /**
     * Recomputed on each read. A blank query keeps every vehicle; otherwise a vehicle stays when
     * fccode, fcname or registrationno contains the lower-cased query, e.g. query "BK" keeps
     * registrationno "bk 1234 x". A null field never matches.
     */
    val filteredVehicleList: List<VehicleDto> get() {
        val query = searchQueryVehicle.lowercase()
        return allVehicleList.filter { vehicle ->
            vehicle.fccode?.lowercase()?.contains(query) == true ||
            vehicle.fcname?.lowercase()?.contains(query) == true ||
            vehicle.registrationno?.lowercase()?.contains(query) == true ||
            searchQueryVehicle.isBlank()
        }
    }

    /**
     * Filter driver berdasarkan business unit yang punya fctype = "W".
     */
    val filteredDriverList: List<EmployeeDto> get() {
        // Codes of business units whose fctype is W; an employee is kept only when their fcba is
        // among them, so with no business units loaded the list is empty even for a blank query.
        val validFcba = businessUnits
            .filter { it.fctype == "W" }
            .mapNotNull { it.fccode }
        val query = searchQueryDriver.lowercase()
        return allEmployeeList.filter { emp ->
            emp.fcba in validFcba && (
                emp.fccode?.lowercase()?.contains(query) == true ||
                emp.fcname?.lowercase()?.contains(query) == true ||
                searchQueryDriver.isBlank()
            )
        }
    }


    // --- Filtered/visible lists (derived from input + master) ---
    // Daftar TKBM terfilter sesuai absensi hari ini, gang, fcba, afd
    val filteredTkbmList: List<EmployeeDto>
        get() = runCatching {
            // Today's date as yyyy-MM-dd, compared with the part of each row's tanggal before the
            // first space.
            val todayYmd = SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("id-ID")).format(Date())
            // The log calls here only print session values and the first five attendance rows;
            // they do not change the result.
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
                // section is preferred over afdeling; a row with neither compares as empty and
                // matches only an empty session afdeling.
                val afd = (row["section"]?.toString() ?: row["afdeling"]?.toString() ?: "").trim()
                // A tanggal carrying a time after a space still matches today, since
                // extractYmdOrNull keeps only the part before the first space.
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

            // The session gang is compared with kemandoran, both trimmed and upper-cased; a blank
            // session gang keeps only rows with blank kemandoran.
            val gangNorm = sessionGang.trim().uppercase()
            // Each matching row becomes an EmployeeDto built positionally from kode_karyawan,
            // nama_karyawan, fcba, fctype, section or afdeling, gang and no_ancak; distinctBy then
            // keeps the first row per kode_karyawan, so an employee with several rows today
            // appears once.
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
            // Any exception while filtering or mapping is logged and gives an empty dialog list,
            // so a bad cache row cannot break the recomposition that reads this getter.
            emptyList()
        }


    // --- Filtered TPH & Kebun for Location Dialog ---
    val filteredTphList: List<TphDto>
        get() = allTphList.filter { tph ->
            val fcba = tph.fcba ?: ""
            val afd = tph.afdeling ?: ""
            val fcbaNorm = normalizeFcba(fcba)
            val afdNorm = normalizeSection(afd)
            // An empty scope keeps every TPH; otherwise the upper-cased fcba and afdeling pair
            // must be in tphScope. With scope {("ABC","01")}, a TPH with fcba "abc " and afdeling
            // "01" stays while one in afdeling "02" is dropped.
            val inScope = tphScope.isEmpty() || tphScope.any { it.first == fcbaNorm && it.second == afdNorm }
            if (!inScope) {
                false
            } else {
                // The kebun query is matched against fcba itself, so typing part of an fcba code
                // narrows the list to that estate.
                val kebunMatch = (tph.fcba?.contains(searchQueryKebun, ignoreCase = true) == true) || searchQueryKebun.isBlank()
                val tphMatch = (tph.notph?.contains(searchQueryTph, ignoreCase = true) == true) ||
                        (tph.fieldcode?.contains(searchQueryTph, ignoreCase = true) == true) ||
                        searchQueryTph.isBlank()
                kebunMatch && tphMatch
            }
        }

    // --- UI dialog visibility ---
    var showLocationDialog by mutableStateOf(false)
        private set

    /**
     * Each dialog flag changes only through the show and hide methods below; addVehicle also
     * closes the vehicle dialog and opens the driver dialog in one step.
     */
    var showVehicleDialog by mutableStateOf(false)
        private set

    var showDriverDialog by mutableStateOf(false)
        private set

    var showTkbmDialog by mutableStateOf(false)
        private set

    /**
     * Runs the suspend read in a separate coroutine; the assignment happens on the viewModelScope
     * dispatcher after the IO read returns.
     */
    private fun loadAttendanceData() {
        viewModelScope.launch {
            allAttendanceList = loadLocalAttendance(context)
        }
    }

    /**
     * Reads the attendance cache as string-keyed maps. A missing file, an unreadable file or bad
     * JSON gives an empty list, so the TKBM dialog shows nothing instead of failing. Gson stores
     * JSON numbers in such maps as Double, which is why columns are compared through toString.
     */
    private suspend fun loadLocalAttendance(context: Context): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(File(context.filesDir, "sync_cache"), "attendance_local.json")
                if (!file.exists()) return@withContext emptyList()
                val json = file.readText()
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                Gson().fromJson(json, type)
            } catch (_: Throwable) {
                emptyList()
            }
        }
    }


    /**
     * Runs in the init coroutine after resolveTphScope returns. A missing file leaves
     * allEmployeeList unchanged, read or parse errors are ignored the same way, and a JSON null
     * body becomes an empty list.
     */
    private fun loadEmployeeData() {
        try {
            val file = File(File(context.filesDir, "sync_cache"), "employee.json")
            if (file.exists()) {
                val type = object : TypeToken<List<EmployeeDto>>() {}.type
                val emp = Gson().fromJson<List<EmployeeDto>>(file.readText(), type)
                allEmployeeList = emp ?: emptyList()
            }
        } catch (e: Throwable) { /* swallow */ }
    }

    /**
     * Reads vehicle_cnt_dt.json into allVehicleList with the same handling of a missing file, a
     * null body and errors as loadEmployeeData.
     */
    private fun loadVehicleData() {
        try {
            val file = File(File(context.filesDir, "sync_cache"), "vehicle_cnt_dt.json")
            if (file.exists()) {
                val type = object : TypeToken<List<VehicleDto>>() {}.type
                allVehicleList = Gson().fromJson<List<VehicleDto>>(file.readText(), type) ?: emptyList()
            }
        } catch (e: Throwable) { /* swallow */ }
    }

    /**
     * Reads businessunit.json into businessUnits with the same handling as loadEmployeeData;
     * without it the driver dialog stays empty, since filteredDriverList needs W units.
     */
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

    val poolTransports: SnapshotStateList<PengangkutanDto> = mutableStateListOf()


    /**
     * Builds the (fcba, afdeling) pairs the TPH dialog may show: the session's own pair plus every
     * destination pair named in today's attendance rows of that fcba and section. Keys are trimmed
     * and upper-cased to compare with filteredTphList. A failure inside runCatching leaves
     * tphScope as it was, which starts empty and then means no scope filtering.
     */
    private suspend fun resolveTphScope() {

        // Baca file & Gson di IO — jangan blokir main thread.
        withContext(Dispatchers.IO) {

            // File i/o; tahan jika tak terbaca.
            runCatching {

                // Scope user aktif
                val fcba =
                    sessionStore
                        .fcbaFlow
                        .first()
                        ?.trim()
                        .orEmpty()
                // The session is read again here instead of reusing the fields the init block set
                // just before calling this.
                val afdeling =
                    sessionStore.afdelingFlow.first()?.trim().orEmpty()

                // Tanggal hari ini dalam format yyyy-MM-dd (locale id-ID).
                val today =
                    SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.forLanguageTag("id-ID"),
                    ).format(Date())

                val normalizedFcba = normalizeFcba(fcba)
                val normalizedSection = normalizeSection(afdeling)

                // A LinkedHashSet drops repeated pairs while keeping insertion order, so the
                // session pair stays first.
                val scope = linkedSetOf<Pair<String, String>>()

                // Scope dasar: fcba/afdeling user yang login.
                if (normalizedFcba.isNotBlank() && normalizedSection.isNotBlank()) {
                    // Added only when both parts are present; a session with a blank afdeling adds
                    // no base pair.
                    scope += normalizedFcba to normalizedSection
                }

                val cacheFile =
                    File(
                        File(context.filesDir, "sync_cache"),
                        "attendance_local.json",
                    )

                // Without the attendance cache the scope is just the session pair, or empty when
                // the session is incomplete.
                if (cacheFile.exists()) {
                    val history: List<Map<String, Any?>> =
                        Gson().fromJson(
                            cacheFile.readText(),
                            object :
                                TypeToken<List<Map<String, Any?>>>() {

                            }.type,
                        ) ?: emptyList()

                    // Hanya absensi hari ini yang cocok dengan fcba/section user.
                    history
                        .filter { log ->
                            val dateYmd = extractYmdOrNull(
                                log["tanggal"]?.toString()?.trim().orEmpty(),
                            )

                            // A blank session fcba or section turns that part of the filter off
                            // instead of matching only blank rows, unlike filteredTkbmList, which
                            // compares them strictly.
                            dateYmd == today &&

                                // Filter fcba untuk scope user aktif.
                                (
                                        normalizedFcba.isBlank() ||
                                                normalizeFcba(
                                                    log["fcba"]?.toString().orEmpty(),
                                                ) == normalizedFcba
                                        ) &&

                                (
                                        normalizedSection.isBlank() ||
                                                (
                                                        log["section"]
                                                            ?.toString()
                                                            ?.trim()
                                                            .orEmpty()
                                                            .ifBlank {
                                                                // afdeling is used only when section is absent or
                                                                // blank after trimming.
                                                                log["afdeling"]?.toString().orEmpty()
                                                            }
                                                            .let(
                                                                ::normalizeSection,
                                                            ) == normalizedSection
                                                        )
                                        )
                        }.forEach { log ->
                            val destFcba =
                                log["fcba_destination"]
                                    ?.toString()
                                    ?.trim()
                                    ?.takeIf { it.isNotBlank() && it != "null" }
                            // A value that is blank or the literal text "null" counts as missing,
                            // the same as an absent key.
                            val destSection =
                                log["section_destination"]
                                    ?.toString()
                                    ?.trim()
                                    ?.takeIf { it.isNotBlank() && it != "null" }

                            // Tambah pasangan tujuan ke scope.
                            if (destFcba != null && destSection != null) {
                                // Both destination parts must be present; a row with
                                // fcba_destination "XYZ" and section_destination "03" adds
                                // ("XYZ","03"), so TPH of that afdeling appear in the dialog.
                                scope +=
                                    normalizeFcba(destFcba) to
                                            normalizeSection(destSection)
                            }
                        }
                }
                // Replaces the scope in one assignment after the whole cache has been scanned.
                tphScope = scope
            }
        }
    }

    /**
     * Both keys use the same rule, so " abc " and "ABC" compare equal here and in the scope pairs.
     */
    private fun normalizeFcba(value: String): String {
        return value.trim().uppercase()
    }

    private fun normalizeSection(value: String): String {
        return value.trim().uppercase()
    }

    /**
     * Returns the text before the first space, so "<date> <time>" becomes "<date>" and a bare date
     * comes back unchanged; blank input gives null, which never equals today's date. The text is
     * not parsed, so a date stored in another layout does not match.
     */
    private fun extractYmdOrNull(value: String): String? {
        if (value.isBlank()) return null

        return try {
            if (value.contains(" ")) {
                value.split(" ")[0]
            } else {
                value
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Keeps only rows whose typetph is "4"; a missing file or any error leaves allTphList
     * unchanged.
     */
    private fun loadTphData() {
        runCatching {
            val file = File(File(context.filesDir, "sync_cache"), "tph.json")
            if (file.exists()) {
                val list: List<TphDto> =
                    Gson().fromJson(file.readText(), object : TypeToken<List<TphDto>>() {}.type)
                allTphList = list.filter { it.typetph == "4" }
            }
        }
    }


    /**
     * Takes a label from the type dropdown. An unknown label or the placeholder stores an empty
     * code and leaves the location dialog closed; a real type opens it straight away.
     */
    fun updateSelectedType(label: String) {
        selectedType = typeMap[label] ?: ""
        if (selectedType.isNotBlank()) {
            showAddLocationDialog()
        }
    }

    fun addLocation(location: LocationData) {
        /* Untuk Langsir, PT tujuan mengikuti BU terpilih — override nilai dari dialog agar
           setiap lokasi yang ditambahkan selalu membawa kode PT dari BU tersebut. */
        val resolvedLocation = if (selectedTypeLabel == "Langsir") {
            // For Langsir the business unit is found by the location's fcba and its company code
            // replaces pt; when no unit matches, pt becomes empty.
            val bu = businessUnits.firstOrNull { it.fccode == location.fcba }
            location.copy(pt = bu?.fccompanycode ?: "")
        } else location

        // Both real types keep exactly one location, replacing any earlier one, and close the
        // dialog; with no type chosen the location fills the first blank slot or is appended, and
        // the dialog stays open for more.
        if (selectedTypeLabel == "Langsir" || selectedTypeLabel == "Langsung") {
            /* Langsir & Langsung: hanya satu lokasi */
            locations.clear()
            locations.add(resolvedLocation)
            hideAddLocationDialog()
        } else {
            // A slot counts as blank only when name, code and pt are all blank.
            val emptyIndex = locations.indexOfFirst { it.name.isBlank() && it.code.isBlank() && it.pt.isBlank() }
            if (emptyIndex != -1) {
                locations[emptyIndex] = resolvedLocation
            } else {
                locations.add(resolvedLocation)
            }
        }
    }

    // Hapus lokasi
    fun removeLocation(location: LocationData) {
        // LocationData supports copy, so equality is by value and remove drops the first entry
        // equal to the argument.
        locations.remove(location)
    }

    // Tambah Kendaraan
    fun addVehicle(vehicle: VehicleData) {
        // Pilih kendaraan dulu -> pilih driver (kendaraan disimpan setelah driver dikonfirmasi)
        pendingVehicle = vehicle
        // The vehicle is not added yet; it waits in pendingVehicle until confirmDriver receives a
        // driver.
        hideAddVehicleDialog()
        showAddDriverDialog()
    }

    /**
     * With no pending vehicle, for instance when the driver dialog was opened on its own, only the
     * dialog closes. Otherwise the vehicle is appended with the driver's fcname and fccode, empty
     * when null.
     */
    fun confirmDriver(driver: EmployeeDto) {
        pendingVehicle?.let { vehicle ->
            vehicles.add(vehicle.copy(
                driver  = driver.fcname ?: "",
                driverNik  = driver.fccode ?: ""
            ))
        }
        pendingVehicle = null
        hideAddDriverDialog()
    }

    fun removeVehicle(vehicle: VehicleData) {
        vehicles.remove(vehicle)
    }

    // KELOLA TKBM
    fun addTkbm(tkbm: TkbmData) {
        // Appends without the duplicate check that confirmTkbmSelection applies.
        tkbmList.add(tkbm)
    }

    fun removeTkbm(tkbm: TkbmData) {
        tkbmList.remove(tkbm)
    }

    //  TOGGLE SEMUA DIALOG
    fun showAddLocationDialog() {
        showLocationDialog = true
    }

    fun hideAddLocationDialog() {
        showLocationDialog = false
    }

    fun showAddVehicleDialog() {
        showVehicleDialog = true
    }

    fun hideAddVehicleDialog() {
        showVehicleDialog = false
    }

    fun showAddDriverDialog() {
        showDriverDialog = true
    }

    fun hideAddDriverDialog() {
        showDriverDialog = false
    }

    fun showAddTkbmDialog() {
        // Each dialog session starts from an empty selection, so picks left unconfirmed earlier
        // are dropped.
        selectedTkbmItems.clear()
        showTkbmDialog = true
    }

    fun toggleTkbmSelection(emp: EmployeeDto) {
        // Selection is toggled by fccode, so two employees whose fccode is null count as the same
        // person.
        if (selectedTkbmItems.any { it.fccode == emp.fccode }) {
            selectedTkbmItems.removeAll { it.fccode == emp.fccode }
        } else {
            selectedTkbmItems.add(emp)
        }
    }

    fun confirmTkbmSelection() {
        selectedTkbmItems.forEach { emp ->  // ← loop semua yang dipilih
            if (tkbmList.none { it.nik == emp.fccode }) { // cek duplikat
                // An employee whose fccode already appears as a nik in tkbmList is skipped, so
                // confirming the same people twice adds nothing new.
                tkbmList.add(TkbmData(
                    nik  = emp.fccode ?: "",
                    name = emp.fcname ?: ""
                ))
            }
        }
        // The selection is left in place and cleared when the dialog opens next.
        hideAddTkbmDialog()
    }

    fun hideAddTkbmDialog() {
        showTkbmDialog = false
    }



    /**
     * Hands the application context of the given context to the launched work, so the coroutine
     * does not keep a screen's context.
     */
    fun loadPoolTransports(context: Context) {
        viewModelScope.launch {
            val ctx = context.applicationContext
            loadPoolTransportsBlock(ctx)
        }
    }

    /**
     * Runs getPoolItemsBlock on the IO dispatcher and returns its rows for the given transport
     * number.
     */
    suspend fun getPoolItems(context: Context, noPengangkutan: String): List<PengangkutanDto> {
        return withContext(Dispatchers.IO) { getPoolItemsBlock(context, noPengangkutan) }
    }

    /**
     * Copies pooled rows into the open draft: each gets id 0, the draft id, an empty nospb, the
     * current time and the form's kerani, driver, TKBM, vehicle, destination and type, while
     * document, counts, TPH and field code come from the pooled row. The rows are appended to the
     * stored drafts and the session list, their numbers are recorded, and onComplete runs last.
     */
    fun addPoolItemsToCurrentDraft(context: Context, items: List<PengangkutanDto>, onComplete: () -> Unit) {
        viewModelScope.launch {
            // Ensure currentDraftId is not null, generate it if null
            if (currentDraftId == null) {
                val currentDrafts = PengangkutanDraftStore.loadDrafts(context)
                // Draft ids are DRAF plus a number; the next is one past the highest stored,
                // padded to two digits. Stored DRAF03 and DRAF07 give DRAF08, none gives DRAF01,
                // DRAF99 is followed by DRAF100, and ids without a numeric tail are ignored.
                val maxNum = currentDrafts.mapNotNull { 
                    it.nopengangkutan?.removePrefix("DRAF")?.toIntOrNull() 
                }.maxOrNull() ?: 0
                currentDraftId = "DRAF${(maxNum + 1).toString().padStart(2, '0')}"
            }
            // currentDraftId is set just above when null, so the non-null assertion holds in this
            // coroutine.
            val draftId = currentDraftId!!

            // Fallback for F_CBA and AFDELING if session is empty
            val activeFcba = sessionStore.fcbaFlow.first() ?: ""
            val activeAfd = sessionStore.afdelingFlow.first() ?: ""
            val keraniNik = sessionStore.idkaryawanFlow.first() ?: ""
            val keraniName = sessionStore.fullnameFlow.first() ?: ""
            
            // Only the first vehicle and first location are used; driver here is a VehicleData
            // holding both vehicle and driver fields.
            val driver = vehicles.firstOrNull()
            val location = locations.firstOrNull()
            // Without a selected type pooled rows get type 2, whereas saveToDraft and
            // submitAndFinalize default to 1.
            val targetType = selectedType.toIntOrNull() ?: 2

            // Session fcba and afdeling win over the pooled row's values whenever they are set,
            // unlike saveToDraft, which prefers the harvest's own kebun and afdeling.
            val newItems = items.map { dto ->
                dto.copy(
                    id = 0L,
                    nopengangkutan = draftId,
                    nospb = "",
                    nodokumen = dto.nodokumen,
                    tanggal = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(java.util.Date()),
                    kode_karyawan_kerani = keraniNik,
                    nama_karyawan_kerani = keraniName,
                    kode_karyawan_driver = driver?.driverNik,
                    nama_karyawan_driver = driver?.driver,
                    tkbm1 = tkbmList.getOrNull(0)?.nik,
                    nama_tkbm1 = tkbmList.getOrNull(0)?.name,
                    tkbm2 = tkbmList.getOrNull(1)?.nik,
                    nama_tkbm2 = tkbmList.getOrNull(1)?.name,
                    tkbm3 = tkbmList.getOrNull(2)?.nik,
                    nama_tkbm3 = tkbmList.getOrNull(2)?.name,
                    tkbm4 = tkbmList.getOrNull(3)?.nik,
                    nama_tkbm4 = tkbmList.getOrNull(3)?.name,
                    tkbm5 = tkbmList.getOrNull(4)?.nik,
                    nama_tkbm5 = tkbmList.getOrNull(4)?.name,
                    type_pengangkutan = targetType,
                    kode_kendaraan = driver?.code,
                    nama_kendaraan = allVehicleList.find { it.fccode == driver?.code }?.fcname ?: "",
                    fcba = if (activeFcba.isNotBlank()) activeFcba else dto.fcba,
                    pabrik_tujuan = location?.fcba ?: "",
                    afdeling = if (activeAfd.isNotBlank()) activeAfd else dto.afdeling,
                    totaljanjang = dto.totaljanjang,
                    output = dto.output,
                    janjangnormal = dto.janjangnormal,
                    brondolan = dto.brondolan,
                    mentah = dto.mentah,
                    abnormal = dto.abnormal,
                    status_pengangkutan = "Draft",
                    flag = "0",
                    tph = dto.tph,
                    fieldcode = dto.fieldcode,
                    no_pol = driver?.plateNumber
                )
            }
            
            // The draft store is read again here, since the earlier list was loaded only when a
            // new id had to be made.
            val currentDrafts = PengangkutanDraftStore.loadDrafts(context).toMutableList()
            currentDrafts.addAll(newItems)
            PengangkutanDraftStore.saveDrafts(context, currentDrafts)
            
            // Sync with session list
            newItems.forEach { dto ->
                dto.nodokumen?.trim()?.let { doc ->
                    if (!existingDraftDocumentNumbers.any { it.trim().equals(doc, ignoreCase = true) }) {
                        // Each trimmed number is recorded once, compared without case, so pooled
                        // documents already known to the draft are not added to the list again.
                        existingDraftDocumentNumbers.add(doc)
                    }
                }
            }
            sessionDraftItems.addAll(newItems)
            
            onComplete()
        }
    }

    /**
     * Null means no draft is open. saveToDraft, addPoolItemsToCurrentDraft and submitAndFinalize
     * create the next DRAF id on demand, loadDraft sets an existing id, and resetForm, finalizing
     * or emptying the draft clears it.
     */
    var currentDraftId: String? by mutableStateOf(null)
    /**
     * Harvests scanned in this session but not yet stored as draft rows; submitAndFinalize writes
     * them as draft rows and then clears the list.
     */
    val scannedItems: SnapshotStateList<HarvestData> = mutableStateListOf()
    /**
     * Document numbers already in the open draft; addScannedItem refuses them, and loadDraft and
     * deleteDraftItem rebuild the list from stored rows.
     */
    val existingDraftDocumentNumbers: SnapshotStateList<String> = mutableStateListOf()

    // Enum for scan validation result
    enum class ScanValidationResult {
        // DUPLICATE_IN_DRAFT also covers a document already in scannedItems; INVALID means the
        // harvest has no usable document number.
        SUCCESS,
        DUPLICATE_IN_DRAFT,
        DUPLICATE_IN_LOCAL,
        INVALID
    }

    /**
     * Checks a scan in order: a missing or blank number is INVALID, a match in scannedItems or in
     * any stored draft, not only the open one, is DUPLICATE_IN_DRAFT, and matches in the local
     * store fill localDuplicateItems and give DUPLICATE_IN_LOCAL. Only a number found nowhere is
     * appended. Both sides are trimmed and lower-cased, so " AB/1 " equals "ab/1".
     */
    suspend fun validateAndAddScannedItem(harvest: HarvestData, context: android.content.Context): ScanValidationResult {
        val newDoc = harvest.noDokumen?.trim()?.lowercase() ?: return ScanValidationResult.INVALID
        if (newDoc.isBlank()) return ScanValidationResult.INVALID

        // 1. Check in current scannedItems (from scan scanner)
        val isDuplicateInScanned = scannedItems.any { it.noDokumen?.trim()?.lowercase() == newDoc }

        // 2. Check in saved drafts
        val allDrafts = PengangkutanDraftStore.loadDrafts(context)
        val isDuplicateInDraft = allDrafts.any { it.nodokumen?.trim()?.lowercase() == newDoc }
        if (isDuplicateInScanned || isDuplicateInDraft) {
            return ScanValidationResult.DUPLICATE_IN_DRAFT
        }

        // 3. Check in local records
        val localItems = PengangkutanLocalStore.loadLocal(context)
        // Every local row with the number is collected, and these replace any duplicates shown for
        // an earlier scan.
        val localDuplicates = localItems.filter { it.nodokumen?.trim()?.lowercase() == newDoc }
        if (localDuplicates.isNotEmpty()) {
            localDuplicateItems.clear()
            localDuplicateItems.addAll(localDuplicates)
            return ScanValidationResult.DUPLICATE_IN_LOCAL
        }

        // All checks passed, add to scannedItems
        scannedItems.add(harvest)
        return ScanValidationResult.SUCCESS
    }

    /**
     * A lighter check than validateAndAddScannedItem: numbers are compared exactly, without
     * trimming or case folding, against scannedItems and existingDraftDocumentNumbers only, and
     * the result says whether the harvest was appended.
     */
    fun addScannedItem(harvest: HarvestData): Boolean {
        if (scannedItems.any { it.noDokumen == harvest.noDokumen } ||
            existingDraftDocumentNumbers.contains(harvest.noDokumen)
        ) return false
        scannedItems.add(harvest); return true
    }

    /**
     * Removes one document from the stored drafts and, when a draft is open, resyncs the form with
     * what remains of it. If rows remain, the document list and session rows are rebuilt from
     * them; if the draft is now empty, the form is cleared like resetForm except for
     * localDuplicateItems.
     */
    fun deleteDraftItem(context: Context, noDokumen: String): Job = viewModelScope.launch {
        val updated = PengangkutanDraftStore.deleteDraftItem(context, noDokumen)
        // With no open draft only the store changes; the in-memory lists keep the deleted row.
        val groupDocId = currentDraftId

        if (groupDocId != null) {
            val groupedDraft = updated.filter { it.nopengangkutan == groupDocId }

            // The grouped draft is the rows whose nopengangkutan equals currentDraftId. While any
            // remain, the known numbers and session list are rebuilt from them.
            if (groupedDraft.isNotEmpty()) {
                existingDraftDocumentNumbers.clear()
                existingDraftDocumentNumbers.addAll(groupedDraft.mapNotNull { it.nodokumen })
                sessionDraftItems.clear()
                sessionDraftItems.addAll(groupedDraft)
            } else {
                currentDraftId = null
                selectedType = ""
                locations.clear()
                vehicles.clear()
                tkbmList.clear()
                scannedItems.clear()
                existingDraftDocumentNumbers.clear()
                sessionDraftItems.clear()
            }
        }
    }

    /**
     * The row leaves the on-screen duplicate list first, then the local store.
     */
    fun deleteLocalItem(context: Context, item: PengangkutanDto): Job = viewModelScope.launch {
        // Remove from localDuplicateItems
        localDuplicateItems.remove(item)

        // Delete from local storage
        PengangkutanLocalStore.removeFromLocal(context, item)
    }

    /**
     * Clears the form and draft state but keeps the master lists, search queries and dialog flags;
     * stored drafts are untouched, so an unfinished draft stays in the store and can be reopened
     * with loadDraft.
     */
    fun resetForm() {
        currentDraftId = null
        selectedType = ""
        locations.clear()
        vehicles.clear()
        tkbmList.clear()
        scannedItems.clear()
        existingDraftDocumentNumbers.clear()
        sessionDraftItems.clear()
        localDuplicateItems.clear()
    }


    // ── Save to draft ─────────────────────────────────────────────────────────
    fun saveToDraft(context: Context, harvest: HarvestData): Job {
        // Builds one draft row from a harvest and the current form, appends it to
        // sessionDraftItems and to the draft store. The harvest's kebun, upper-cased, and afdeling
        // take precedence; blank or missing values fall back to the session.
        return viewModelScope.launch {
            val sessionFcba = sessionStore.fcbaFlow.first() ?: ""
            val sessionAfdeling = sessionStore.afdelingFlow.first() ?: ""

            val fcba = harvest.kebun
                ?.trim()
                ?.uppercase()
                ?.ifBlank { null }
                ?: sessionFcba

            // afdeling is trimmed but not upper-cased, unlike kebun.
            val afdeling = harvest.afdeling
                ?.trim()
                ?.ifBlank { null }
                ?: sessionAfdeling
            val idKaryawan = sessionStore.idkaryawanFlow.first() ?: ""
            val keraniName = sessionStore.fullnameFlow.first() ?: ""
            val selectedDriver = vehicles.firstOrNull()
            val selectedLocation = locations.firstOrNull()

            // ── Generate or reuse draft ID ────────────────────────────────────────
            if (currentDraftId == null) {
                // Same numbering as addPoolItemsToCurrentDraft: the highest stored DRAF number
                // plus one, padded to two digits.
                val allDrafts = PengangkutanDraftStore.loadDrafts(context)

                val nextDraftNumber =
                    (allDrafts
                        .mapNotNull { draft ->
                            draft.nopengangkutan?.removePrefix("DRAF")?.toIntOrNull()
                        }
                        .maxOrNull() ?: 0) + 1

                currentDraftId =
                    "DRAF${nextDraftNumber.toString().padStart(2, '0')}"
            }

            val abnormal = harvest.abnormal ?: 0
            val busukParteno50 = harvest.busuk_parteno50 ?: 0
            // output is total janjang minus busuk_parteno50, e.g. tJjg 120 and busuk_parteno50 5
            // give 115; missing values count as 0, so a missing total with 5 busuk gives -5.
            val output = (harvest.tJjg ?: 0) - busukParteno50

            // Arguments are positional up to the empty string, so their order must follow
            // PengangkutanDto's constructor; that empty string fills the slot submitAndFinalize
            // names etd, and the named arguments come after it.
            val draft = PengangkutanDto(
                0L,

                currentDraftId,

                "",

                harvest.noDokumen,

                SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                ).format(Date()),

                idKaryawan,

                keraniName,

                // ── Driver info ───────────────────────────────────────────────
                selectedDriver?.driverNik,

                selectedDriver?.driver,

                // ── TKBM 1–5 ───────────────────────────────────────────────────
                tkbmList.getOrNull(0)?.nik,
                tkbmList.getOrNull(0)?.name,
                tkbmList.getOrNull(1)?.nik,
                tkbmList.getOrNull(1)?.name,
                tkbmList.getOrNull(2)?.nik,
                tkbmList.getOrNull(2)?.name,
                tkbmList.getOrNull(3)?.nik,
                tkbmList.getOrNull(3)?.name,
                tkbmList.getOrNull(4)?.nik,
                tkbmList.getOrNull(4)?.name,

                // ── Selected transport type ───────────────────────────────────
                selectedType.toIntOrNull() ?: 1,

                // ── Selected vehicle ──────────────────────────────────────────
                selectedDriver?.code,

                allVehicleList
                    .firstOrNull {
                        it.fccode == selectedDriver?.code
                    }
                    ?.fcname ?: "",

                // ── Harvest snapshot ──────────────────────────────────────────
                fcba,

                selectedLocation?.fcba ?: "",

                afdeling,

                harvest.tJjg?.toString() ?: "0",

                (output).toString(),

                harvest.jjgNormal?.toString() ?: "0",

                harvest.brodolan?.toString() ?: "0",

                harvest.mentah?.toString() ?: "0",

                (abnormal).toString(),

                busukParteno50.toString(),

                // ── Optional fields ───────────────────────────────────────────
                "",

                status_pengangkutan = "Draft",

                flag = "0",

                tph = harvest.tph,

                fieldcode = harvest.blok,

                no_pol = selectedDriver?.plateNumber
            )

            // The original untrimmed number is recorded once, compared trimmed and lower-cased; a
            // harvest without a number is still saved but not recorded.
            harvest.noDokumen?.let { noDokumen ->
                val normalizedDocNumber =
                    noDokumen.trim().lowercase()

                val alreadyExists =
                    existingDraftDocumentNumbers.any {
                        it.trim().lowercase() ==
                                normalizedDocNumber
                    }

                if (!alreadyExists) {
                    existingDraftDocumentNumbers.add(
                        noDokumen
                    )
                }
            }

            sessionDraftItems.add(draft)

            // The stored row is what loadDraft, finalizeDraft and submitAndFinalize later find by
            // its nopengangkutan.
            PengangkutanDraftStore.addDraft(context, draft)
        }
    }

    

    /**
     * Moves all draft entries of the current draft to local storage under the final
     * transport number, marked as finished, and removes them from the drafts.
     */
    suspend fun finalizeDraft(context: Context, onComplete: () -> Unit) {
        // Does nothing without an open draft or when the store holds no rows for it; in both cases
        // onComplete is not called.
        val draftId = currentDraftId ?: return
        val currentDrafts = PengangkutanDraftStore.loadDrafts(context)
            .filter { it.nopengangkutan == draftId }
        
        if (currentDrafts.isEmpty()) return

        existingDraftDocumentNumbers.clear()
        // The number is made before any row is written, so the month's running number counts only
        // earlier local rows; the first scan or session row still supplies fcba and afdeling,
        // since resetForm has not run yet.
        val finalNoPengangkutan = getPlannedNoPengangkutan(context)

        // Each row goes to the local store on its own with the final number and status Selesai.
        currentDrafts.forEach { draft ->
            val finalizedDraft = draft.copy(nopengangkutan = finalNoPengangkutan, status_pengangkutan = "Selesai")
            PengangkutanLocalStore.addLocal(context, finalizedDraft)
        }

        // Drafts are reloaded and only rows with the old id are dropped, so other drafts stay
        // stored.
        val remainingDrafts = PengangkutanDraftStore.loadDrafts(context)
            .filter { it.nopengangkutan != draftId }
        PengangkutanDraftStore.saveDrafts(context, remainingDrafts)
        
        // resetForm clears currentDraftId, so a repeated call returns at the first check.
        resetForm()
        onComplete()
    }

    /**
     * Loads the draft entries with the given transport number into the form.
     */
    suspend fun loadDraft(context: Context, draftId: String) {
        // An unknown id leaves the form unchanged. For a match, document numbers and session rows
        // come from every row, while vehicle, TKBM, destination and type come from the first row
        // alone.
        val allDrafts = PengangkutanDraftStore.loadDrafts(context)
        val draftItems = allDrafts.filter { it.nopengangkutan == draftId }
        
        if (draftItems.isNotEmpty()) {
            val firstItem = draftItems.first()
            currentDraftId = draftId
            existingDraftDocumentNumbers.clear()
            sessionDraftItems.clear()
            
            // Populate our trackers
            draftItems.forEach { item ->
                item.nodokumen?.let { existingDraftDocumentNumbers.add(it) }
                sessionDraftItems.add(item)
            }

            // Populate UI state from the first item (as they share the same header)
            vehicles.clear()
            // The plate falls back to the vehicle name when no_pol is null; a row without vehicle
            // data still yields one vehicle entry, which isFormValid counts.
            vehicles.add(
                VehicleData(
                    code = firstItem.kode_kendaraan ?: "",
                    plateNumber = firstItem.no_pol ?: firstItem.nama_kendaraan ?: "", 
                    driver = firstItem.nama_karyawan_driver ?: "",
                    driverNik = firstItem.kode_karyawan_driver ?: ""
                )
            )

            tkbmList.clear()
            // Slots are read in order and blank ones skipped, so filled slots 1 and 3 give a
            // two-entry list whose second entry is written as tkbm2 on the next save.
            if (!firstItem.tkbm1.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm1 ?: "", firstItem.nama_tkbm1 ?: ""))
            if (!firstItem.tkbm2.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm2 ?: "", firstItem.nama_tkbm2 ?: ""))
            if (!firstItem.tkbm3.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm3 ?: "", firstItem.nama_tkbm3 ?: ""))
            if (!firstItem.tkbm4.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm4 ?: "", firstItem.nama_tkbm4 ?: ""))
            if (!firstItem.tkbm5.isNullOrBlank()) tkbmList.add(TkbmData(firstItem.tkbm5 ?: "", firstItem.nama_tkbm5 ?: ""))

            locations.clear()
            // A row stores only pabrik_tujuan, so it fills id, name and fcba; the other
            // LocationData properties keep their defaults.
            locations.add(LocationData(
                id = firstItem.pabrik_tujuan ?: "",
                dropdownLabel = "",
                name = firstItem.pabrik_tujuan ?: "",
                fcba = firstItem.pabrik_tujuan ?: "",
                subtitle = ""
            ))
            
            // A null type gives an empty code, which isFormValid rejects.
            selectedType = firstItem.type_pengangkutan?.toString() ?: ""
        }
    }

    /**
     * All four parts are required: a type code, at least one location with a name, a vehicle and a
     * TKBM worker. A blank location slot does not count.
     */
    fun isFormValid(): Boolean {
        val hasType = selectedType.isNotBlank()
        val hasRealLocation = locations.any { it.name.isNotBlank() }
        val hasVehicle = vehicles.isNotEmpty()
        val hasTkbm = tkbmList.isNotEmpty()
        
        return hasType && hasRealLocation && hasVehicle && hasTkbm
    }

    /**
     * Only validates; nothing is stored, and the callbacks run synchronously on the caller's
     * thread.
     */
    fun submitData(onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (isFormValid()) {
            onSuccess()
        } else {
            onError("Data belum lengkap")
        }
    }

    // Caching for field data to speed up lookups
    private suspend fun loadAllFields(context: Context): List<Map<String, Any>> {
        // A cached list skips the read; otherwise loadAllFieldsCache runs on the IO dispatcher and
        // its result is returned.
        return cachedFieldsList ?: withContext(Dispatchers.IO) {
            loadAllFieldsCache(context)
        }
    }

    private suspend fun loadAllPanenLocal(context: Context): List<com.smart.harvestingapp.data.network.HarvestingDto> {
        // Same pattern as loadAllFields for harvest records, using cachedPanenLocalList.
        return cachedPanenLocalList ?: withContext(Dispatchers.IO) {
            loadAllPanenLocalCache(context)
        }
    }

    /**
     * Keeps the text before the first hyphen, trimmed, so "A12 - 2" gives "A12"; null gives empty
     * and text without a hyphen is only trimmed.
     */
    private fun cleanBlokCode(blok: String?): String {
        val b = blok?.trim() ?: ""
        return if (b.contains("-")) b.substringBefore("-").trim() else b
    }


    /**
     * Lower-cases, strips the words afdeling, afd, section and sec, drops non-alphanumerics, then
     * returns the first digit run without leading zeros, or the cleaned text when there are no
     * digits. "AFD 02" gives "2", "Section-10" gives "10", "OA" gives "oa". afdeling is removed
     * before afd so that no "eling" is left over.
     */
    private fun normalizeAfdCode(afd: String?): String {
        val raw = afd?.trim().orEmpty()
        val clean =
            raw.lowercase()
                .replace("afdeling", "")
                .replace("afd", "")
                .replace("section", "")
                .replace("sec", "")
                .replace(Regex("[^a-z0-9]"), "")
        return Regex("\\d+").find(clean)?.value?.trim()?.trimStart('0') ?: clean.trim()
    }

    /**
     * Takes the third slash-separated part, so "E1/A/B12/77" gives "B12"; no slash or fewer than
     * three parts gives "-".
     */
    private fun extractBlokFromDocNum(docNum: String?): String {
        val clean = docNum?.trim().orEmpty()
        if (clean.contains("/")) {
            val parts = clean.split("/")
            if (parts.size >= 3) return parts[2]
        }
        return "-"
    }

    /**
     * Same cleaning as normalizeAfdCode, but the first digit run is padded or cut to its last two
     * digits: "afd 2" gives "02", "123" gives "23", and text without digits gives "01".
     */
    private fun cleanAfdToTwoDigits(afd: String?): String {
        val raw = afd?.trim().orEmpty()
        val clean =
            raw.lowercase()
                .replace("afdeling", "")
                .replace("afd", "")
                .replace("section", "")
                .replace("sec", "")
                .replace(Regex("[^a-z0-9]"), "")
        val num = Regex("\\d+").find(clean)?.value.orEmpty()
        if (num.isBlank()) return "01"
        return num.padStart(2, '0').takeLast(2)
    }

    // Number layout: fcba + type + two-digit afdeling + MM + yy + five-digit running number.
    suspend fun getPlannedNoPengangkutan(context: Context): String {
        // fcba and afdeling come from the first scanned harvest, else the first session row, else
        // the session; the type is the selected code or "1". For fcba "ABC", type "1", afdeling
        // "2" and a highest running number 41 this month, the result is "ABC" + "1" + "02" + MM +
        // yy + "00042".
        val recentScan = scannedItems.firstOrNull()
        val recentDraft = sessionDraftItems.firstOrNull()
        val activeFcba = sessionStore.fcbaFlow.first().orEmpty()
        val activeAfd = sessionStore.afdelingFlow.first().orEmpty()

        val fcba =
            (recentScan?.kebun ?: recentDraft?.fcba)?.trim()?.uppercase()?.ifBlank { null } ?: activeFcba
        val afd =
            (recentScan?.afdeling ?: recentDraft?.afdeling)?.trim()?.ifBlank { null } ?: activeAfd
        val bb = cleanAfdToTwoDigits(afd)

        val x = selectedType.trim().ifBlank { "1" }

        val date = Date()
        val mmFormat = SimpleDateFormat("MM", Locale.getDefault())
        val yyFormat = SimpleDateFormat("yy", Locale.getDefault())
        val mm = mmFormat.format(date)
        val yy = yyFormat.format(date)

        val allLocal = PengangkutanLocalStore.loadLocal(context)
        // MM then yy, the same order in which they are written into the number.
        val currentMonthStr = mm + yy

        // MMyy sits just before the five-digit running number at the end.
        val monthlyData =
            allLocal.filter { p ->
                val document = p.nopengangkutan ?: ""
                // Numbers shorter than 12 characters are skipped; for longer ones the four
                // characters from length-9 to length-5 are read as the MMyy block. The running
                // number is therefore shared by every fcba, type and afdeling within a month.
                if (document.length < 12) {
                    false
                } else {
                    val mmYyInDoc = document.substring(document.length - 9, document.length - 5)
                    mmYyInDoc == currentMonthStr
                }
            }
        val last5 =
            monthlyData.mapNotNull {
                // Non-numeric tails are dropped; the next number is the largest plus one, padded
                // to five digits, so 00041 leads to 00042 and a month with no rows starts at
                // 00001.
                it.nopengangkutan?.takeLast(5)?.toIntOrNull()
            }

        val maxSeq = if (last5.isEmpty()) 0 else last5.maxOrNull() ?: 0

        val nextXXXXX = (maxSeq + 1).toString().padStart(5, '0')

        return "$fcba$x$bb$mm$yy$nextXXXXX"
    }



    // ================= PRE SUBMIT SUMMARY =================
    // Loads local fields and harvest records, matches scanned and drafted items to their
    // fields, groups them by block and planting year, and returns the summary.
    suspend fun preparePreSubmitSummary(context: Context): PreSubmitSummary {
        // The whole computation, including the reads of scannedItems and sessionDraftItems and the
        // planned number, runs on the IO dispatcher, and the caller resumes with the finished
        // summary.
        return withContext(Dispatchers.IO) {
            // 1. Load Metadata
            val allFields = loadAllFields(context)
            val allPanen = loadAllPanenLocal(context)
            // Keys are trimmed, lower-cased document numbers; when two harvests share one,
            // associateBy keeps the last.
            val panenByDoc = allPanen.associateBy { it.nodokumen?.trim()?.lowercase().orEmpty() }
            // Applied after lower-casing, so block and afdeling keys compare without spaces,
            // hyphens or other punctuation.
            val alphanumericRegex = Regex("[^a-z0-9]")

            // Pre-process fields into normalized lookup keys
            val processedFields = allFields.map { f ->
                val blockValue = (f["fccode"] ?: f["FCCODE"] ?: f["fcname"] ?: f["FCNAME"] ?: f["fieldcode"] ?: f["FIELDCODE"] ?: f["field_code"] ?: f["blok"] ?: f["BLOK"])
                    ?.toString()?.trim()?.lowercase()?.replace(alphanumericRegex, "") ?: ""

                // fcba is only trimmed and lower-cased, not stripped of punctuation, so it must
                // equal the item's fcba key exactly.
                val fcbaValue = (f["fcba"] ?: f["FCBA"] ?: f["kebun"] ?: f["KEBUN"])
                    ?.toString()?.trim()?.lowercase() ?: ""

                // afdRaw keeps the whole cleaned text for substring matching while afd keeps the
                // normalized number; an item matches on either.
                val afdRawValue = (f["afdeling"] ?: f["AFDELING"] ?: f["section"] ?: f["SECTION"] ?: f["sectionname"] ?: f["SECTIONNAME"])
                    ?.toString()?.trim()?.lowercase()?.replace(alphanumericRegex, "") ?: ""

                val afdValue = normalizeAfdCode((f["afdeling"] ?: f["AFDELING"] ?: f["section"] ?: f["SECTION"] ?: f["sectionname"] ?: f["SECTIONNAME"])?.toString())

                // The first present column among the planting-year spellings wins; with none, "-"
                // becomes the group's planting year.
                val plantingYearValue = (f["planting_year"] ?: f["PLANTING_YEAR"] ?: f["plantingyear"] ?: f["tahuntanam"] ?: f["tahun_tanam"] ?: f["TAHUN_TANAM"] ?: f["thntanam"] ?: f["thn_tanam"] ?: f["THN_TANAM"] ?: f["planting_date"] ?: f["PLANTING_DATE"])
                    ?.toString()?.trim() ?: "-"

                // A missing or non-numeric BJR becomes 0.0, which later leaves estKg as "-".
                val bjrValue = (f["bjr"] ?: f["BJR"] ?: f["bjr_value"] ?: f["nilai_bjr"] ?: f["NILAI_BJR"])?.toString()?.toDoubleOrNull() ?: 0.0

                // An anonymous object groups the six keys; its properties stay accessible because
                // the list is used only inside this function.
                object {
                    val block = blockValue
                    val fcba = fcbaValue
                    val afdRaw = afdRawValue
                    val afd = afdValue
                    val plantingYear = plantingYearValue
                    val bjr = bjrValue
                }
            }

            // Session values are the last fallback when neither the harvest record nor the
            // document number gives fcba or afdeling.
            val fallbackFcba = sessionStore.fcbaFlow.first().orEmpty()
            val fallbackAfd = sessionStore.afdelingFlow.first().orEmpty()

            // DEBUG: cek apakah data fields ada
            Log.d("PRE_SUBMIT_DEBUG", "fieldsList size: ${allFields.size}, panenLocalList size: ${allPanen.size}")
            if (allFields.isNotEmpty()) {
                Log.d("PRE_SUBMIT_DEBUG", "First field entry: ${allFields.first().toString()}")
            }

            val items = mutableListOf<AggregatedItem>()

            // Add from scannedItems
            scannedItems.forEach { h ->
                val t = h.tJjg ?: 0
                val n = h.jjgNormal ?: 0
                val m = h.mentah ?: 0
                // janjangRumus is total minus normal minus mentah, so 100 total, 80 normal and 5
                // mentah give 15; this value, not the total, is summed per group and multiplied by
                // BJR.
                items.add(AggregatedItem(
                    blok = h.blok ?: "-",
                    totaljanjang = t,
                    janjangRumus = t - n - m,
                    brondolan = h.brodolan ?: 0,
                    mentah = m,
                    nodokumen = h.noDokumen ?: ""
                ))
            }

            // Add from sessionDraftItems (Session items)
            sessionDraftItems.forEach { d ->
                val t = d.totaljanjang?.toDoubleOrNull()?.toInt() ?: 0
                val n = d.janjangnormal?.toDoubleOrNull()?.toInt() ?: 0
                val m = d.mentah?.toDoubleOrNull()?.toInt() ?: 0
                // Stored counts are strings parsed as Double and truncated, so "12.0" gives 12 and
                // unparseable text gives 0; a row without fieldcode takes its block from the
                // document number.
                items.add(AggregatedItem(
                    blok = d.fieldcode.orEmpty().ifBlank { extractBlokFromDocNum(d.nodokumen) },
                    totaljanjang = t,
                    janjangRumus = t - n - m,
                    brondolan = d.brondolan?.toDoubleOrNull()?.toInt() ?: 0,
                    mentah = m,
                    nodokumen = d.nodokumen ?: ""
                ))
            }

            // Blocks match when neither is blank and one equals, starts or ends with the other
            fun blockMatches(fBlock: String, target: String): Boolean {
                // Prefix or suffix containment in either direction lets key "b12" match a field
                // "b12a" or "ab12"; since firstOrNull is used, the earliest field in list order
                // wins when several match.
                if (target.isBlank() || fBlock.isBlank()) return false
                return (fBlock == target) ||
                    (fBlock.startsWith(target)) ||
                    (target.startsWith(fBlock)) ||
                    (fBlock.endsWith(target)) ||
                    (target.endsWith(fBlock))
            }

            // 2. Process items and group
            val itemsWithMeta = items.map { item ->
                val docNum = item.nodokumen
                val blokRaw = item.blok
                val blokCode = cleanBlokCode(blokRaw)

                // The harvest record found by document number supplies fcba and afdeling first.
                val panen = panenByDoc[docNum.trim().lowercase()]
                var fcba = panen?.fcba.orEmpty()
                var afd = panen?.afdeling.orEmpty()

                // Fallback dari nodokumen
                if ((fcba.isBlank() || afd.isBlank()) && docNum.contains("/")) {
                    // For a number like "E1/A/B12" the first part fills a blank fcba and the
                    // second a blank afdeling.
                    val parts = docNum.split("/")
                    if (fcba.isBlank() && parts.isNotEmpty()) fcba = parts[0]
                    if (afd.isBlank() && parts.size > 1) afd = parts[1]
                }

                if (fcba.isBlank()) fcba = fallbackFcba
                if (afd.isBlank()) afd = fallbackAfd

                val key = blokCode.lowercase().replace(alphanumericRegex, "")
                val fcbaKey = fcba.trim().lowercase()
                // afdKey is compared with the field's normalized afd, so "AFD 02" and "2" match.
                val afdKey = normalizeAfdCode(afd)
                val afdRawKey = afd.trim().lowercase().replace(alphanumericRegex, "")

                // Gunakan matching yang sudah ada, atau fallback berdasarkan blok saja
                val matchField = processedFields.firstOrNull { f ->
                    blockMatches(f.block, key) && f.fcba == fcbaKey && (f.afd == afdKey || f.afdRaw == afdRawKey || f.afdRaw.contains(afdRawKey) || afdRawKey.contains(f.afdRaw))
                } ?: processedFields.firstOrNull { f ->
                    blockMatches(f.block, key) && f.fcba == fcbaKey
                } ?: processedFields.firstOrNull { f ->
                    blockMatches(f.block, key)
                }

                Log.d("PRE_SUBMIT_DEBUG", "blok=$blokCode (key=$key), docNum=$docNum, resolved fcba=$fcba, afd=$afd. Found matchField=${matchField != null}")
                // An item with no matching field is still kept with planting year "-" and BJR 0.0,
                // so it forms its own group without an estimate.
                ItemWithBjr(
                    blok = blokCode,
                    plantingYear = matchField?.plantingYear ?: "-",
                    bjr = matchField?.bjr ?: 0.0,
                    item = item
                )
            }

            // Group by Blok + Tahun Tanam
            val groupMap = itemsWithMeta.groupBy { Pair(it.blok, it.plantingYear) }

            // Groups are keyed by cleaned block and planting year. Each sums janjangRumus and
            // brondolan and takes the first positive BJR; estKg is the rounded product, e.g. 15
            // janjang at BJR 18.4 gives 276, and is "-" when either is not positive.
            val grouped = groupMap.map { (key, groupItems) ->
                val g_jjg = groupItems.sumOf { it.item.janjangRumus }
                val g_brdl = groupItems.sumOf { it.item.brondolan }
                val bjrValue = groupItems.find { it.bjr > 0 }?.bjr ?: 0.0
                val hasilBjr = if (bjrValue > 0 && g_jjg > 0) Math.round(g_jjg * bjrValue).toString() else "-"

                PreSubmitGroupAggregate(
                    blok = key.first,
                    tahunTanam = key.second,
                    janjang = g_jjg,
                    bjr = bjrValue,
                    estKg = hasilBjr,
                    brondolan = g_brdl
                )
            }


            // 3. Totals
            val grandMentah = items.sumOf { it.mentah }

            // 4. Get Planned No
            val plannedNo = getPlannedNoPengangkutan(context)

            // countItem and grandMentah cover scanned and session rows together; plannedNo is
            // computed from the current form state and is not stored.
            PreSubmitSummary(
                plannedNo = plannedNo,
                countItem = items.size,
                groups = grouped,
                grandMentah = grandMentah
            )
        }
    }


    /*
     * Builds the pre-submit summary for a completed transport: it matches harvest records and
     * field data to transport items, then groups the results by block and planting year.
     */
    suspend fun getSummaryForCompletedTransport(context: Context, groupItems: List<PengangkutanDto>): PreSubmitSummary {
        // Uses the same matching and grouping as preparePreSubmitSummary but only over the given
        // rows; the header number is read from the first row and is empty for an empty list.
        return withContext(Dispatchers.IO) {
            val fieldsList = loadAllFields(context)
            val panenLocalList = loadAllPanenLocal(context)

            // Blank document numbers share the empty key; associateBy keeps the last harvest per
            // key.
            val panenMap = panenLocalList.associateBy { it.nodokumen?.takeIf(String::isNotBlank)?.trim()?.lowercase() ?: "" }

            val alphanumericRegex = Regex("[^a-z0-9]")

            val processedFields = fieldsList.map { key ->
                object {
                    // Values are built through string templates, so a present non-string value
                    // becomes its text and a missing one becomes the listed default.
                    val block = "${key["fccode"] ?: key["FCCODE"] ?: key["fcname"] ?: key["FCNAME"] ?: key["fieldcode"] ?: key["FIELDCODE"] ?: key["field_code"] ?: key["blok"] ?: key["BLOK"] ?: ""}".trim().lowercase().replace(alphanumericRegex, "")
                    val fcba = "${key["fcba"] ?: key["FCBA"] ?: key["kebun"] ?: key["KEBUN"] ?: ""}".trim().lowercase()
                    val afdRaw = "${key["afdeling"] ?: key["AFDELING"] ?: key["section"] ?: key["SECTION"] ?: key["sectionname"] ?: key["SECTIONNAME"] ?: ""}".trim().lowercase().replace(alphanumericRegex, "")
                    // A missing afdeling column reaches normalizeAfdCode as null, which it treats
                    // as empty text.
                    val afd = normalizeAfdCode((key["afdeling"] ?: key["AFDELING"] ?: key["section"] ?: key["SECTION"] ?: key["sectionname"] ?: key["SECTIONNAME"])?.toString())
                    val plantingYear = "${key["planting_year"] ?: key["PLANTING_YEAR"] ?: key["plantingyear"] ?: key["tahuntanam"] ?: key["tahun_tanam"] ?: key["TAHUN_TANAM"] ?: key["thntanam"] ?: key["thn_tanam"] ?: key["THN_TANAM"] ?: key["planting_date"] ?: key["PLANTING_DATE"] ?: "-"}".trim()
                    val bjr = "${key["bjr"] ?: key["BJR"] ?: key["bjr_value"] ?: key["nilai_bjr"] ?: key["NILAI_BJR"] ?: "0"}".toDoubleOrNull() ?: 0.0
                }
            }

            val activeFcba = sessionStore.fcbaFlow.first().orEmpty()
            val activeAfd = sessionStore.afdelingFlow.first().orEmpty()

            val items = groupItems.map { item ->
                val total = item.totaljanjang?.toDoubleOrNull()?.toInt() ?: 0
                val normal = item.janjangnormal?.toDoubleOrNull()?.toInt() ?: 0
                val mentah = item.mentah?.toDoubleOrNull()?.toInt() ?: 0
                val output = item.output?.toDoubleOrNull()?.toInt() ?: 0
                // The first two arguments are positional, block then total, and the rest are
                // named; janjangRumus is total minus normal minus mentah as in
                // preparePreSubmitSummary.
                AggregatedItem(
                    item.fieldcode?.takeIf(String::isNotBlank) ?: extractBlokFromDocNum(item.nodokumen),
                    total,
                    brondolan = item.brondolan?.toDoubleOrNull()?.toInt() ?: 0,
                    mentah = mentah,
                    nodokumen = item.nodokumen.orEmpty(),
                    janjangRumus = total - normal - mentah
                )
            }

            val itemsWithMeta = items.map { item ->
                val nodokumen = item.nodokumen
                val blokClean = cleanBlokCode(item.blok)

                val panenMatch = panenMap[nodokumen.trim().lowercase()]
                var lookupFcba = panenMatch?.fcba.orEmpty()
                var lookupAfd = panenMatch?.afdeling.orEmpty()
                // Same fallback order as preparePreSubmitSummary: harvest record, then the
                // slash-separated document number, then the session.
                if ((lookupFcba.isBlank() || lookupAfd.isBlank()) && nodokumen.contains("/")) {
                    val parts = nodokumen.split("/")
                    if (lookupFcba.isBlank() && parts.isNotEmpty()) lookupFcba = parts[0]
                    if (lookupAfd.isBlank() && parts.size > 1) lookupAfd = parts[1]
                }
                if (lookupFcba.isBlank()) lookupFcba = activeFcba
                if (lookupAfd.isBlank()) lookupAfd = activeAfd

                // Identical rule to blockMatches in preparePreSubmitSummary: neither side blank,
                // and one equals, starts or ends with the other.
                fun matches(fBlock: String, target: String): Boolean {
                    if (target.isBlank() || fBlock.isBlank()) return false
                    return fBlock == target ||
                        fBlock.startsWith(target) ||
                        target.startsWith(fBlock) ||
                        fBlock.endsWith(target) ||
                        target.endsWith(fBlock)
                }

                val shortBlock = blokClean.lowercase().replace(alphanumericRegex, "")

                val keyFcbaClean = lookupFcba.trim().lowercase()
                val keyAfd = normalizeAfdCode(lookupAfd)
                val keyAfdRaw = lookupAfd.trim().lowercase().replace(alphanumericRegex, "")

                // Prefer block + estate + afdeling, then block + estate, then block alone.
                val exactAndAfd = processedFields.find {
                    matches(it.block, shortBlock) && it.fcba == keyFcbaClean && (it.afd == keyAfd || it.afdRaw == keyAfdRaw || it.afdRaw.contains(keyAfdRaw) || keyAfdRaw.contains(it.afdRaw))
                }
                // Each tier runs only when the previous one found nothing; the last tier ignores
                // fcba and afdeling, so a block found in any estate is accepted.
                val firstFcbaMatch = exactAndAfd ?: processedFields.find {
                    matches(it.block, shortBlock) && it.fcba == keyFcbaClean
                }
                val anyBlockMatch = firstFcbaMatch ?: processedFields.find {
                    matches(it.block, shortBlock)
                }

                ItemWithBjr(
                    blokClean,
                    anyBlockMatch?.plantingYear ?: "-",
                    anyBlockMatch?.bjr ?: 0.0,
                    item
                )
            }

            // roundToLong rounds half up like Math.round, so estKg equals what
            // preparePreSubmitSummary gives for the same numbers.
            val summaryGroups = itemsWithMeta.groupBy { Pair(it.blok, it.plantingYear) }.map { (key, groupItemsList) ->
                val totalR = groupItemsList.sumOf { it.item.janjangRumus }
                val brond = groupItemsList.sumOf { it.item.brondolan }
                val bVal = groupItemsList.find { it.bjr > 0 }?.bjr ?: 0.0
                PreSubmitGroupAggregate(
                    key.first,
                    key.second,
                    totalR,
                    bVal,
                    if (bVal > 0 && totalR > 0) "${(totalR * bVal).roundToLong()}" else "-",
                    brond
                )
            }

            // The header number comes from the first row, so all rows are expected to share one
            // nopengangkutan.
            PreSubmitSummary(
                groupItems.firstOrNull()?.nopengangkutan.orEmpty(),
                items.size,
                summaryGroups,
                items.sumOf { it.mentah }
            )
        }
    }


    /**
     * Stores any scanned harvests as rows of the open draft, creating a DRAF id when none is open,
     * then moves every row of that draft to the local store under finalNoPengangkutan with status
     * Selesai and removes them from the drafts. currentDraftId is then cleared and onComplete runs
     * on the main thread. Unlike finalizeDraft it does not call resetForm, so the other form lists
     * keep their contents.
     */
    suspend fun submitAndFinalize(context: android.content.Context, finalNoPengangkutan: String, onComplete: () -> Unit) {
        withContext(Dispatchers.IO) {
            // --- 1. LOGIKA SIMPAN DRAFT (SINKRON) ---
            if (scannedItems.isNotEmpty()) {
                val activeFcba = sessionStore.fcbaFlow.first() ?: ""
                val activeAfd = sessionStore.afdelingFlow.first() ?: ""
                val nikAsisten = sessionStore.idkaryawanFlow.first() ?: ""
                val namaMandor = sessionStore.fullnameFlow.first() ?: ""

                val driverInfo = vehicles.firstOrNull()
                val locInfo = locations.firstOrNull()

                // Same numbering as saveToDraft: the highest stored DRAF number plus one, padded
                // to two digits.
                if (currentDraftId == null) {
                    val existingDrafts = PengangkutanDraftStore.loadDrafts(context)
                    val maxNum = existingDrafts.mapNotNull { it.nopengangkutan?.removePrefix("DRAF")?.toIntOrNull() }.maxOrNull() ?: 0
                    currentDraftId = "DRAF" + (maxNum + 1).toString().padStart(2, '0')
                }

                val draftIdBaru = currentDraftId!!

                // Iterates a copy, so the later clear of scannedItems cannot disturb the loop.
                scannedItems.toList().forEach { item ->
                    val kebunItem = item.kebun?.trim()?.uppercase()?.takeIf { it.isNotBlank() } ?: activeFcba
                    val afdelingItem = item.afdeling?.trim()?.takeIf { it.isNotBlank() } ?: activeAfd

                    val tandan = item.abnormal ?: 0
                    // The local named brondolan holds busuk_parteno50, not the brodolan count; it
                    // is subtracted from tJjg for output and stored as busuk_parteno50.
                    val brondolan = item.busuk_parteno50 ?: 0
                    val tJjg = item.tJjg ?: 0
                    val bruto = tJjg - brondolan

                    val itemToCache = item.noDokumen // --- BACA DARI MODEL ---
                    val waktuSekarang = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

                    val pengangkutanEntity = PengangkutanDto(
                        id = 0, nopengangkutan = draftIdBaru, nospb = "", nodokumen = itemToCache,
                        tanggal = waktuSekarang,
                        kode_karyawan_kerani = nikAsisten, nama_karyawan_kerani = namaMandor,
                        kode_karyawan_driver = driverInfo?.driverNik, nama_karyawan_driver = driverInfo?.driver,
                        tkbm1 = tkbmList.getOrNull(0)?.nik, nama_tkbm1 = tkbmList.getOrNull(0)?.name,
                        tkbm2 = tkbmList.getOrNull(1)?.nik, nama_tkbm2 = tkbmList.getOrNull(1)?.name,
                        tkbm3 = tkbmList.getOrNull(2)?.nik, nama_tkbm3 = tkbmList.getOrNull(2)?.name,
                        tkbm4 = tkbmList.getOrNull(3)?.nik, nama_tkbm4 = tkbmList.getOrNull(3)?.name,
                        tkbm5 = tkbmList.getOrNull(4)?.nik, nama_tkbm5 = tkbmList.getOrNull(4)?.name,
                        type_pengangkutan = selectedType.toIntOrNull() ?: 1, kode_kendaraan = driverInfo?.code,
                        nama_kendaraan = allVehicleList.find { it.fccode == driverInfo?.code }?.fcname ?: "",
                        fcba = kebunItem, pabrik_tujuan = locInfo?.fcba ?: "", afdeling = afdelingItem,
                        totaljanjang = "${item.tJjg ?: 0}", output = "$bruto", janjangnormal = "${item.jjgNormal ?: 0}",
                        brondolan = "${item.brodolan ?: 0}", mentah = "${item.mentah ?: 0}",
                        abnormal = "$tandan", busuk_parteno50 = "$brondolan",
                        etd = "", status_pengangkutan = "Draft", flag = "0",
                        tph = item.tph, fieldcode = item.blok,
                        no_pol = driverInfo?.plateNumber
                    )
                    // Each row is written to the draft store on its own, before the finalize step
                    // reads them back.
                    PengangkutanDraftStore.addDraft(context, pengangkutanEntity)
                }

                // Item yang sudah tersimpan sebagai draft dikosongkan dari daftar scan
                withContext(Dispatchers.Main) {
                    // Cleared on the main thread because scannedItems is snapshot state observed
                    // by the UI.
                    scannedItems.clear()
                }
            }

            // --- 2. LOGIKA FINALISASI ---
            val draftIdFinal = currentDraftId
            // With no draft, for instance nothing scanned and none loaded, nothing is moved, yet
            // currentDraftId is still cleared and onComplete still runs.
            if (draftIdFinal != null) {
                val allDrafts = PengangkutanDraftStore.loadDrafts(context)
                val itemsToSubmit = allDrafts.filter { it.nopengangkutan == draftIdFinal }
                    .map { it.copy(nopengangkutan = finalNoPengangkutan, status_pengangkutan = "Selesai") }

                // Written as one list, unlike finalizeDraft, which adds rows one by one.
                PengangkutanLocalStore.addLocalList(context, itemsToSubmit)

                // Drafts are reloaded and only rows of the finalized id dropped, keeping other
                // drafts stored.
                val updatedDrafts = PengangkutanDraftStore.loadDrafts(context).filter { it.nopengangkutan != draftIdFinal }
                PengangkutanDraftStore.saveDrafts(context, updatedDrafts)
            }

            // --- 3. KEMBALI KE UI ---
            withContext(Dispatchers.Main) {
                currentDraftId = null
                onComplete()
            }
        }
    }

    // Pairs a block and its planting year with its BJR value and aggregated item
    private data class ItemWithBjr(
        val blok: String,
        val plantingYear: String,
        val bjr: Double,
        val item: AggregatedItem
    )

}

package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.BusinessUnitDto
import com.smart.harvestingapp.data.network.EmployeeDto
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var context: Context
    private lateinit var sessionStore: SessionStore

    // Map displayLabel -> typeCode
    private lateinit var typeMap: Map<String, String>

    // Label tipe angkutan aktif (mis. "Langsir" / "Langsung").
    var selectedTypeLabel: String by mutableStateOf("")
        private set

    var businessUnits: List<BusinessUnitDto> by mutableStateOf(emptyList())
        private set
    var allTphList: List<TphDto> by mutableStateOf(emptyList())
        private set

    var selectedType: String by mutableStateOf("")
        private set

    val locations: SnapshotStateList<LocationData> = mutableStateListOf()

    val vehicles: SnapshotStateList<VehicleData> = mutableStateListOf()

    val tkbmList: SnapshotStateList<TkbmData> = mutableStateListOf()

    var showLocationDialog by mutableStateOf(false)
        private set

    var showVehicleDialog by mutableStateOf(false)
        private set

    var showTkbmDialog by mutableStateOf(false)
        private set

    var showDriverDialog by mutableStateOf(false)
        private set

    private var pendingVehicle: VehicleData? = null

    var selectedTkbmItems: SnapshotStateList<EmployeeDto> = mutableStateListOf()
        private set

    val poolTransports: SnapshotStateList<PengangkutanDto> = mutableStateListOf()

    /**
     * Lingkup TPH = pasangan (fcba, section) milik user aktif, ditambah pasangan tujuan
     * (fcba_destination, section_destination) dari absensi lokal hari ini.
     * Dihitung di IO.
     */
    private lateinit var tphScope: Set<Pair<String, String>>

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

                // A linked set keeps insertion order and drops repeated pairs, so the user's own
                // pair stays first even if a log repeats it.
                val scope = linkedSetOf<Pair<String, String>>()

                // Scope dasar: fcba/afdeling user yang login.
                if (normalizedFcba.isNotBlank() && normalizedSection.isNotBlank()) {
                    scope += normalizedFcba to normalizedSection
                }

                val cacheFile =
                    File(
                        File(context.filesDir, "sync_cache"),
                        "attendance_local.json",
                    )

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

                            // Dates are compared as text, so both sides must use the zero-padded
                            // yyyy-MM-dd form; a blank or missing tanggal gives null and never
                            // matches.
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
                                                                // Logs with a blank section fall back to the
                                                                // afdeling key before normalizing.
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
                            // Besides blank values, the literal text "null" is rejected, so a pair
                            // is added only when both destination fields hold real text.
                            val destSection =
                                log["section_destination"]
                                    ?.toString()
                                    ?.trim()
                                    ?.takeIf { it.isNotBlank() && it != "null" }

                            // Tambah pasangan tujuan ke scope.
                            if (destFcba != null && destSection != null) {
                                scope +=
                                    normalizeFcba(destFcba) to
                                            normalizeSection(destSection)
                            }
                        }
                }
                // tphScope is assigned only after every step above succeeds; any exception caught
                // by runCatching leaves it as it was before this call.
                tphScope = scope
            }
        }
    }

    /**
     * Trim and uppercase so " abc " and "ABC" compare equal; every value in the scope and filter
     * goes through this.
     */
    private fun normalizeFcba(value: String): String {
        return value.trim().uppercase()
    }

    private fun normalizeSection(value: String): String {
        return value.trim().uppercase()
    }

    /**
     * Returns the text before the first space, so a value in the form "yyyy-MM-dd HH:mm:ss" yields
     * only its date part; a value without spaces is returned whole.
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

    private fun loadTphData() {
        runCatching {
            val file = File(File(context.filesDir, "sync_cache"), "tph.json")
            if (file.exists()) {
                val list: List<TphDto> =
                    Gson().fromJson(file.readText(), object : TypeToken<List<TphDto>>() {}.type)
                // Only entries whose typetph is exactly the string "4" are kept. A missing file
                // leaves allTphList unchanged, and parse errors are swallowed.
                allTphList = list.filter { it.typetph == "4" }
            }
        }
    }


    fun updateSelectedType(label: String) {
        // An unknown label clears selectedType, and the location dialog is then not opened.
        selectedType = typeMap[label] ?: ""
        if (selectedType.isNotBlank()) {
            showAddLocationDialog()
        }
    }

    fun addLocation(location: LocationData) {
        /* Untuk Langsir, PT tujuan mengikuti BU terpilih — override nilai dari dialog agar
           setiap lokasi yang ditambahkan selalu membawa kode PT dari BU tersebut. */
        val resolvedLocation = if (selectedTypeLabel == "Langsir") {
            val bu = businessUnits.firstOrNull { it.fccode == location.fcba }
            // No business unit with a matching fccode gives an empty pt.
            location.copy(pt = bu?.fccompanycode ?: "")
        } else location

        // For these two types the list holds at most one location and the dialog closes after
        // adding; other types keep the dialog open for more entries.
        if (selectedTypeLabel == "Langsir" || selectedTypeLabel == "Langsung") {
            /* Langsir & Langsung: hanya satu lokasi */
            locations.clear()
            locations.add(resolvedLocation)
            hideAddLocationDialog()
        } else {
            // A row counts as a placeholder only when name, code and pt are all blank; the first
            // one is filled before appending.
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
        // Removes only the first element equal to the argument.
        locations.remove(location)
    }

    // Tambah Kendaraan
    fun addVehicle(vehicle: VehicleData) {
        // Pilih kendaraan dulu -> pilih driver (kendaraan disimpan setelah driver dikonfirmasi)
        pendingVehicle = vehicle
        // The vehicle is held until a driver is confirmed; calling this again replaces the held
        // vehicle.
        hideAddVehicleDialog()
        showAddDriverDialog()
    }

    fun confirmDriver(driver: EmployeeDto) {
        // With no held vehicle nothing is added, but the dialog still closes.
        pendingVehicle?.let { vehicle ->
            vehicles.add(vehicle.copy(
                driverName  = driver.fcname ?: "",
                driverCode  = driver.fccode ?: ""
            ))
        }
        // Clearing here stops a later driver confirmation from adding the same vehicle twice.
        pendingVehicle = null
        hideAddDriverDialog()
    }

    fun removeVehicle(vehicle: VehicleData) {
        vehicles.remove(vehicle)
    }

    // KELOLA TKBM
    fun addTkbm(tkbm: TkbmData) {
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
        // The selection is reset only when the dialog opens, so it survives confirm and hide until
        // the next open.
        selectedTkbmItems.clear()
        showTkbmDialog = true
    }

    fun toggleTkbmSelection(emp: EmployeeDto) {
        // Selection identity is by fccode, so removing an employee also removes any other entry
        // with the same code.
        if (selectedTkbmItems.any { it.fccode == emp.fccode }) {
            selectedTkbmItems.removeAll { it.fccode == emp.fccode }
        } else {
            selectedTkbmItems.add(emp)
        }
    }

    fun confirmTkbmSelection() {
        selectedTkbmItems.forEach { emp ->  // ← loop semua yang dipilih
            if (tkbmList.none { it.nik == emp.fccode }) { // cek duplikat
                tkbmList.add(TkbmData(
                    nik  = emp.fccode ?: "",
                    name = emp.fcname ?: ""
                ))
            }
        }
        hideAddTkbmDialog()
    }

    fun hideAddTkbmDialog() {
        showTkbmDialog = false
    }

}

package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.smart.harvestingapp.data.network.BusinessUnitDto
import com.smart.harvestingapp.data.network.EmployeeDto
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.network.VehicleDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context outlives this ViewModel, so SessionStore can hold it without keeping
     * an Activity alive.
     */
    private val context = application.applicationContext
    private val sessionStore = SessionStore(context)

    /**
     * Codes must stay unique, because the reverse map keeps only one label per code. The empty
     * code stands for "-Pilih-", meaning nothing chosen.
     */
    private val typeMap = mapOf("-Pilih-" to "", "Langsir" to "1", "Langsung" to "2")
    private val reverseTypeMap = typeMap.entries.associate { (k, v) -> v to k }

    var selectedType by mutableStateOf("")
        private set

    /**
     * Any code not in typeMap also shows as "-Pilih-".
     */
    val selectedTypeLabel: String
        get() = reverseTypeMap[selectedType] ?: "-Pilih-"

    // --- DATA LISTS ---
    val locations = mutableStateListOf<LocationData>()
    val vehicles = mutableStateListOf<VehicleData>()
    val tkbmList = mutableStateListOf<TkbmData>()

    var businessUnits by mutableStateOf<List<BusinessUnitDto>>(emptyList())
        private set

    var allVehicleList by mutableStateOf<List<VehicleDto>>(emptyList())
        private set


    // State Vehicle Dialog
    var searchQueryVehicle by mutableStateOf("")


    // State Driver Dialog
    var allEmployeeList by mutableStateOf<List<EmployeeDto>>(emptyList())
        private set

    var searchQueryDriver by mutableStateOf("")


    // State Attendance Dialog
    var allAttendanceList by mutableStateOf<List<Map<String, Any>>>(emptyList())
        private set

    var selectedTkbmItems = mutableStateListOf<EmployeeDto>()

    private var allTphList by mutableStateOf<List<TphDto>>(emptyList())

    // Scope of the TPH data, filled by resolveTphScope().
    private var tphScope: Set<Pair<String, String>> = mutableSetOf()

    var searchQueryKebun by mutableStateOf("")
    var searchQueryTph by mutableStateOf("")

    private var showLocationDialog by mutableStateOf(false)
    private var showVehicleDialog  by mutableStateOf(false)
    private var showDriverDialog   by mutableStateOf(false)
    private var showTkbmDialog     by mutableStateOf(false)

    // Session values
    private var sessionFcba: String = ""
    private var sessionAfd: String = ""
    private var sessionGang: String = ""

    init {
        viewModelScope.launch {
            // first() reads each stored value once, so later session changes are not seen here. A
            // null value becomes an empty string.
            sessionFcba = sessionStore.fcbaFlow.first()?.trim() ?: ""
            sessionAfd = sessionStore.afdelingFlow.first()?.trim() ?: ""
            sessionGang = sessionStore.gangcodeFlow.first()?.trim() ?: ""
            // This runs only after all three session values are set.
            resolveTphScope()
            loadBusinessUnits()
            loadVehicleData()
            loadEmployeeData()
            loadAttendanceData()
            loadTphData()
        }
    }
    private val poolTransports = mutableStateListOf<PengangkutanDto>()
    private var currentDraftId by mutableStateOf<String?>(null)
    private val scannedItems = mutableStateListOf<HarvestData>()

    private val existingDraftDocumentNumbers = mutableStateListOf<String>()

    val sessionDraftItems = mutableStateListOf<PengangkutanDto>()
    val localDuplicateItems = mutableStateListOf<PengangkutanDto>()

    var cachedFieldsList: List<Map<String, Any>>? = null
    var cachedPanenLocalList: List<HarvestingDto>? = null

    private var pendingVehicle: VehicleData? = null

    fun getFilteredVehicleList(): List<VehicleDto> {
        // lowercase() does not depend on the device locale, so matching stays the same in every
        // language.
        val query = searchQueryVehicle.lowercase()
        // A blank query keeps every vehicle. A null field never matches a non-blank query.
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
    fun getFilteredDriverList(): List<EmployeeDto> {
        // Business units with a null fccode are skipped. If no units are loaded yet, the list is
        // empty and no driver passes.
        val validFcba = businessUnits
            .filter { it.fctype == "W" }
            .mapNotNull { it.fccode }
        val query = searchQueryDriver.lowercase()
        // A driver must always belong to a "W" unit, even when the query is blank.
        return allEmployeeList.filter { emp ->
            emp.fcba in validFcba && (
                emp.fccode?.lowercase()?.contains(query) == true ||
                emp.fcname?.lowercase()?.contains(query) == true ||
                searchQueryDriver.isBlank()
            )
        }
    }

}

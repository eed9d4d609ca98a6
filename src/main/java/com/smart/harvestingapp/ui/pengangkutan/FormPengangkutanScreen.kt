/*
 * Builds the transport form screen, where the user picks a transport type, reviews locations, adds
 * or removes vehicles and TKBM workers, then continues to the loading step. FormPengangkutanScreen
 * gets a FormPengangkutanViewModel (the one passed in, or one from viewModel()) and feeds its
 * state and handlers into FormPengangkutanContent, which keeps no state of its own. Taps in the
 * content or its dialogs go back as callbacks into the view model; the changed view-model state
 * then recomposes the content. Each of the four pickers (location, vehicle, driver, TKBM) is shown
 * only while its show flag is true. In preview mode with no view model, the screen renders the
 * content with empty data and no-op callbacks instead.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.ui.pengangkutan.components.ActionButton
import com.smart.harvestingapp.ui.pengangkutan.components.AddDriverDialog
import com.smart.harvestingapp.ui.pengangkutan.components.AddLocationDialog
import com.smart.harvestingapp.ui.pengangkutan.components.AddTkbmDialog
import com.smart.harvestingapp.ui.pengangkutan.components.AddVehicleDialog
import com.smart.harvestingapp.ui.pengangkutan.components.CustomTable
import com.smart.harvestingapp.ui.pengangkutan.components.FormDropdownField
import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.ModernCard
import com.smart.harvestingapp.ui.pengangkutan.components.PrimaryButton
import com.smart.harvestingapp.ui.pengangkutan.components.StatusBarHelper
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.BusinessUnitDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.EmployeeDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.VehicleDto
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import kotlinx.coroutines.launch

// Shown while an unfinished SPB draft still exists
@Composable
fun DraftWarningDialog(
    onDismiss: () -> Unit
) {
    // Has only a confirm button, and both it and a tap outside the dialog call the same onDismiss,
    // so the dialog can only be closed, never answered with a choice.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Konfirmasi", fontWeight = FontWeight.Bold) },
        text = { Text("Masih ada DRAFT yang belum selesai, selesaikan dulu penerbitak SPB nya!") },
        confirmButton = {
            Button(onClick = onDismiss) {
                // The button just closes the dialog; any follow-up must happen in the caller's
                // onDismiss.
                Text("OK")
            }
        }
    )
}

/**
 * Standalone top bar that takes only a back handler; FormPengangkutanContent builds its own bar
 * with a teal background instead of using this one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormPengangkutanTopBar(
    onNavigateBack: () -> Unit
) {
    // No colors are passed here, so the bar keeps the theme's default container and title colors.
    TopAppBar(
        title = {
            Text(
                "Form Pengangkutan",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                // The icon's white comes only from this tint, since the bar sets no
                // navigationIconContentColor.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White
                )
            }
        }
    )
}

/**
 * Renders the content directly with one sample row per table, so the layout can be checked without
 * a view model.
 */
@Preview
@Composable
private fun FormPengangkutanContentPreview() {
    // Uses the plain MaterialTheme rather than HarvestingAppTheme, so colors here may differ from
    // those on the device.
    MaterialTheme {
        // isFormValid is true, so the Lanjutkan button shows enabled; every dialog flag is false,
        // and the optional dialog data uses the parameter defaults (empty lists, empty queries).
        FormPengangkutanContent(
            onBack = {},
            selectedType = "Langsir",
            onTypeSelected = {},
            locations = listOf(LocationData("TPH 001", "001", "BA01", "Example Estate")),
            vehicles = listOf(VehicleData("V001", "B 1234 ABC", "John Doe")),
            onAddVehicleClick = {},
            onDeleteVehicle = {},
            tkbmList = listOf(TkbmData("1001", "Worker 1")),
            onAddTkbmClick = {},
            onDeleteTkbm = {},
            onSubmit = {},
            isFormValid = true,
            showLocationDialog = false,
            onDismissLocationDialog = {},
            onConfirmLocation = {},
            showVehicleDialog = false,
            onDismissVehicleDialog = {},
            onConfirmVehicle = {},
            showDriverDialog = false,
            onDismissDriverDialog = {},
            onConfirmDriver = {},
            showTkbmDialog = false,
            onDismissTkbmDialog = {},
            onConfirmTkbm = {}
        )
    }
}

// ====================================================
// FORM PENGANGKUTAN SCREEN
// ====================================================
// Screen untuk membuat form pengangkutan baru
// Menggunakan ViewModel untuk state management
// ====================================================

/**
 * Function utama FormPengangkutanScreen
 * Jika viewModel tidak diberikan, ViewModel diambil lewat viewModel()
 */
@Composable
fun FormPengangkutanScreen(
    onBack: () -> Unit,
    onNextToDetailMuat: () -> Unit,
    viewModel: FormPengangkutanViewModel? = null // Optional untuk preview
) {
    // ========================================
    // Handle Preview Mode
    // ========================================
    val isInPreview = LocalInspectionMode.current
    
    // Jika di preview dan tidak ada viewModel, render versi simplified tanpa ViewModel
    if (isInPreview && viewModel == null) {
        // Preview fallback: "Langsir" is preselected, every list is empty, isFormValid is false so
        // Lanjutkan is disabled, and all dialogs stay hidden.
        FormPengangkutanContent(
            onBack = onBack,
            selectedType = "Langsir",
            onTypeSelected = {},
            locations = emptyList(),
            vehicles = emptyList(),
            onAddVehicleClick = {},
            onDeleteVehicle = {},
            tkbmList = emptyList(),
            onAddTkbmClick = {},
            onDeleteTkbm = {},
            onSubmit = {},
            isFormValid = false,
            showLocationDialog = false,
            onDismissLocationDialog = {},
            onConfirmLocation = {},
            showVehicleDialog = false,
            onDismissVehicleDialog = {},
            onConfirmVehicle = {},
            showDriverDialog = false,
            onDismissDriverDialog = {},
            onConfirmDriver = {},
            showTkbmDialog = false,
            onDismissTkbmDialog = {},
            onConfirmTkbm = {}
        )
        // Returning here keeps the preview from reaching viewModel(), the status bar call and the
        // view-model-backed content below.
        return
    }
    
    // ========================================
    // ViewModel & Context
    // ========================================
    val viewModelInstance: FormPengangkutanViewModel = viewModel ?: viewModel()
    // The scope belongs to this composition and is used only by onSubmit; its coroutines are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so it starts false and goes back to false if the
    // activity is recreated.
    var showDraftWarningDialog by remember { mutableStateOf(false) }
    
    // The form is reset by the caller before a new transport (MainTabs onAddNew), so a loaded
    // draft or a return from the scan screen keeps its data.

    StatusBarHelper.setStatusBarColor(Color(0xFF00796B))

    // Every value is read from the view model during composition, so a change to any of them
    // recomposes this call. isFormValid() is also re-evaluated on every recomposition rather than
    // cached. Search-query callbacks write the view model properties directly, and the filtered
    // lists passed to the dialogs are read from the view model, so typing in a dialog updates its
    // list on the next recomposition.
    FormPengangkutanContent(
        onBack = onBack,
        selectedType = viewModelInstance.selectedTypeLabel,
        onTypeSelected = { viewModelInstance.updateSelectedType(it) },
        locations = viewModelInstance.locations,
        vehicles = viewModelInstance.vehicles,
        onAddVehicleClick = { viewModelInstance.showAddVehicleDialog() },
        onDeleteVehicle = { viewModelInstance.removeVehicle(it) },
        tkbmList = viewModelInstance.tkbmList,
        onAddTkbmClick = { viewModelInstance.showAddTkbmDialog() },
        onDeleteTkbm = { viewModelInstance.removeTkbm(it) },
        onSubmit = {
            scope.launch {
                // onNextToDetailMuat runs inside a coroutine of the screen's scope. If the screen
                // leaves composition before that coroutine starts, the coroutine is cancelled and
                // onNextToDetailMuat is not called.
                onNextToDetailMuat()
            }
        },
        isFormValid = viewModelInstance.isFormValid(),
        
        // Location Dialog
        showLocationDialog = viewModelInstance.showLocationDialog,
        onDismissLocationDialog = { viewModelInstance.hideAddLocationDialog() },
        onConfirmLocation = { viewModelInstance.addLocation(it) },
        tphList = viewModelInstance.filteredTphList,
        businessUnits = viewModelInstance.businessUnits,
        searchQueryKebun = viewModelInstance.searchQueryKebun,
        onSearchKebunChange = { viewModelInstance.searchQueryKebun = it },
        searchQueryTph = viewModelInstance.searchQueryTph,
        onSearchTphChange = { viewModelInstance.searchQueryTph = it },
        
        // Vehicle Dialog
        showVehicleDialog = viewModelInstance.showVehicleDialog,
        onDismissVehicleDialog = { viewModelInstance.hideAddVehicleDialog() },
        onConfirmVehicle = { viewModelInstance.addVehicle(it) },
        vehicleList = viewModelInstance.filteredVehicleList,
        searchQueryVehicle = viewModelInstance.searchQueryVehicle,
        onSearchVehicleChange = { viewModelInstance.searchQueryVehicle = it },
        
        // Driver Dialog
        showDriverDialog = viewModelInstance.showDriverDialog,
        onDismissDriverDialog = { viewModelInstance.hideAddDriverDialog() },
        onConfirmDriver = { viewModelInstance.confirmDriver(it) },
        driverList = viewModelInstance.filteredDriverList,
        searchQueryDriver = viewModelInstance.searchQueryDriver,
        onSearchDriverChange = { viewModelInstance.searchQueryDriver = it },
        
        // TKBM Dialog
        showTkbmDialog = viewModelInstance.showTkbmDialog,
        onDismissTkbmDialog = { viewModelInstance.hideAddTkbmDialog() },
        onConfirmTkbm = { viewModelInstance.confirmTkbmSelection() },
        tkbmSelectionList = viewModelInstance.filteredTkbmList,
        onToggleTkbm = { viewModelInstance.toggleTkbmSelection(it) },
        // TKBM dianggap terpilih jika fccode-nya ada di daftar pilihan
        isTkbmSelected = { emp ->
            viewModelInstance.selectedTkbmItems.any { it.fccode == emp.fccode }
        }
    )
    
    // ========================================
    // Draft Warning Dialog
    // ========================================
    if (showDraftWarningDialog) {
        // One-button warning: dismissing it (tap outside or back) only hides it and keeps the user
        // on the form; only the confirm button leaves.
        AlertDialog(
            onDismissRequest = { showDraftWarningDialog = false },
            title = { Text("Peringatan") },
            text = { Text("Anda sudah memiliki draft pengangkutan yang belum dilanjutkan. Jika Anda keluar sekarang, draft tersebut akan hilang.\n\nLanjutkan meninggalkan halaman?") },
            confirmButton = {
                Button(
                    onClick = {
                        showDraftWarningDialog = false
                        onBack() // Kembali
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00796B))
                ) {
                    // The flag is cleared before onBack runs, so the dialog is already hidden if
                    // the caller keeps this screen in composition.
                    Text("Ya, Tinggalkan", color = Color.White)
                }
            }
        )
    }
}
/**
 * Fixed phone-sized canvas (411 by 891 dp) with a background, for checking the full screen layout.
 */
@Preview(showBackground = true, device = "spec:width=411dp,height=891dp")
@Composable
fun FormPengangkutanScreenPreview() {
    // Uses HarvestingAppTheme, unlike the content preview above.
    HarvestingAppTheme {
        // No view model is passed and preview mode is active, so this takes the simplified branch:
        // empty tables and a disabled Lanjutkan button.
        FormPengangkutanScreen(
            onBack = {},
            onNextToDetailMuat = {}
        )
    }
}

/**
 * Composable konten utama
 * Memisahkan UI dari logic
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormPengangkutanContent(
    onBack: () -> Unit,
    selectedType: String,
    onTypeSelected: (String) -> Unit,
    locations: List<LocationData>,
    vehicles: List<VehicleData>,
    onAddVehicleClick: () -> Unit,
    onDeleteVehicle: (VehicleData) -> Unit,
    tkbmList: List<TkbmData>,
    onAddTkbmClick: () -> Unit,
    onDeleteTkbm: (TkbmData) -> Unit,
    onSubmit: () -> Unit,
    isFormValid: Boolean,
    
    // Location Dialog params
    showLocationDialog: Boolean,
    onDismissLocationDialog: () -> Unit,
    onConfirmLocation: (LocationData) -> Unit,
    
    // Vehicle Dialog params
    showVehicleDialog: Boolean,
    onDismissVehicleDialog: () -> Unit,
    onConfirmVehicle: (VehicleData) -> Unit,
    vehicleList: List<VehicleDto> = emptyList(),
    searchQueryVehicle: String = "",
    onSearchVehicleChange: (String) -> Unit = {},
    
    // Driver Dialog params
    showDriverDialog: Boolean,
    onDismissDriverDialog: () -> Unit,
    onConfirmDriver: (EmployeeDto) -> Unit,
    driverList: List<EmployeeDto> = emptyList(),
    searchQueryDriver: String = "",
    onSearchDriverChange: (String) -> Unit = {},
    
    // TKBM Dialog params
    showTkbmDialog: Boolean,
    onDismissTkbmDialog: () -> Unit,
    onConfirmTkbm: () -> Unit,
    tkbmSelectionList: List<EmployeeDto> = emptyList(),
    onToggleTkbm: (EmployeeDto) -> Unit = {},
    isTkbmSelected: (EmployeeDto) -> Boolean = { false },
    
    // Location Dialog data
    tphList: List<TphDto> = emptyList(),
    businessUnits: List<BusinessUnitDto> = emptyList(),
    searchQueryKebun: String = "",
    onSearchKebunChange: (String) -> Unit = {},
    searchQueryTph: String = "",
    onSearchTphChange: (String) -> Unit = {}
) {
    // The four dialogs are placed after the Scaffold, in this same composable rather than inside
    // the LazyColumn, so they are not tied to any list item being visible.
    Scaffold(
        // ========================================
        // Top App Bar
        // ========================================
        topBar = {
            TopAppBar(
                title = { 
                    Text(
                        "Form Pengangkutan", 
                        color = Color.White, 
                        fontWeight = FontWeight.SemiBold
                    ) 
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack, 
                            contentDescription = "Kembali", 
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF00796B),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        },
        containerColor = Color(0xFFF5F5F5)
    ) { pd ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(pd),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ========================================
            // Section 1: Type Pengangkutan
            // ========================================
            item {
                // The dropdown sits in the card header next to the title. Its three options
                // include the "-Pilih-" placeholder, so choosing it also calls onTypeSelected with
                // that label. This card has no add button; the location dialog appears only when
                // showLocationDialog is true.
                ModernCard(
                    title = "Type Pengangkutan", 
                    headerIcon = Icons.Outlined.Category,
                    headerActionContent = {
                        Spacer(modifier = Modifier.width(8.dp))
                        // Dropdown untuk memilih jenis pengangkutan
                        FormDropdownField(
                            options = listOf("-Pilih-", "Langsir", "Langsung"),
                            selectedValue = selectedType,
                            onValueChange = onTypeSelected
                        )
                    }
                ) {
                    // Tabel daftar lokasi
                    CustomTable(
                        headers = listOf("No", "Lokasi", "Kode", "FCBA", "PT"), 
                        columnWeights = listOf(0.1f, 0.3f, 0.2f, 0.2f, 0.2f), 
                        data = locations
                    )
                }
            }

            // ========================================
            // Section 2: Data Kendaraan
            // ========================================
            item {
                // The Tambah button only calls onAddVehicleClick; whether a picker opens depends
                // on the flags the caller passes back in.
                ModernCard(
                    title = "Data Kendaraan", 
                    headerIcon = Icons.Outlined.LocalShipping,
                    actionButton = ActionButton("Tambah", Icons.Default.Add, onAddVehicleClick)
                ) {
                    // Four headers need four weights; these add up to 1.0 (0.1 + 0.2 + 0.3 + 0.4),
                    // so the columns fill the row width. Delete passes the whole VehicleData row
                    // to onDeleteVehicle.
                    CustomTable(
                        headers = listOf("No", "Kode", "No. Pol", "Driver"), 
                        columnWeights = listOf(0.1f, 0.2f, 0.3f, 0.4f), 
                        data = vehicles, 
                        showActions = true, // Bisa dihapus
                        onDelete = onDeleteVehicle
                    )
                }
            }

            // ========================================
            // Section 3: Data TKBM
            // ========================================
            item {
                // Works like the vehicle card: Tambah calls onAddTkbmClick, and the table below
                // shows the TKBM workers already confirmed, not those being picked.
                ModernCard(
                    title = "Data TKBM", 
                    headerIcon = Icons.Outlined.Person,
                    actionButton = ActionButton("Tambah", Icons.Default.Add, onAddTkbmClick)
                ) {
                    // Three headers with three weights that add up to 1.0 (0.1 + 0.4 + 0.5); keep
                    // both lists the same length when adding a column. Delete passes the TkbmData
                    // row to onDeleteTkbm.
                    CustomTable(
                        headers = listOf("No", "NIK", "Karyawan"), 
                        columnWeights = listOf(0.1f, 0.4f, 0.5f), 
                        data = tkbmList, 
                        showActions = true, // Bisa dihapus
                        onDelete = onDeleteTkbm
                    )
                }
            }

            // ========================================
            // Section 4: Tombol Lanjutkan
            // ========================================
            item {
                // onSubmit runs only while the button is enabled, so any check needed before
                // continuing belongs in the isFormValid value passed in.
                PrimaryButton(
                    text = "Lanjutkan", 
                    onClick = onSubmit, 
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isFormValid // Button disabled jika form belum valid
                )
            }
        }
    }
    
    // ========================================
    // Dialog Components
    // ========================================
    // Dialog untuk tambah lokasi
    if (showLocationDialog) {
        // Gets the current selectedType along with both search queries and their change handlers,
        // so the dialog's filtering and display can depend on the chosen transport type. The
        // tphList it receives is the list the caller has already filtered.
        AddLocationDialog(
            selectedType = selectedType,
            onDismiss = onDismissLocationDialog,
            onConfirm = onConfirmLocation,
            tphList = tphList,
            businessUnits = businessUnits,
            searchQueryKebun = searchQueryKebun,
            onSearchKebunChange = onSearchKebunChange,
            searchQueryTph = searchQueryTph,
            onSearchTphChange = onSearchTphChange
        )
    }
    
    // Dialog untuk tambah kendaraan
    if (showVehicleDialog) {
        // Single-pick dialog: a confirmed pick comes back as a VehicleData for onConfirmVehicle,
        // while vehicleList holds the VehicleDto entries to choose from.
        AddVehicleDialog(
            onDismiss = onDismissVehicleDialog, 
            onConfirm = onConfirmVehicle, 
            vehicleList = vehicleList, 
            searchQuery = searchQueryVehicle, 
            onSearchChange = onSearchVehicleChange
        )
    }
    
    // Dialog untuk pilih driver
    if (showDriverDialog) {
        // Hands the chosen EmployeeDto straight to onConfirmDriver. The screen routes that to
        // confirmDriver, and the driver then shows in the Driver column of the vehicle table.
        AddDriverDialog(
            onDismiss = onDismissDriverDialog, 
            onConfirm = onConfirmDriver, 
            driverList = driverList, 
            searchQuery = searchQueryDriver, 
            onSearchChange = onSearchDriverChange
        )
    }
    
    // Dialog untuk pilih TKBM
    if (showTkbmDialog) {
        // Multi-select dialog: each row tap calls onToggleTkbm, isSelected is asked once per row
        // to draw its checked state, and onConfirmTkbm takes no argument because the caller
        // already holds the toggled selection. The screen's isSelected matches by fccode, so two
        // entries with the same fccode show as selected together.
        AddTkbmDialog(
            onDismiss = onDismissTkbmDialog, 
            onConfirm = onConfirmTkbm, 
            tkbmList = tkbmSelectionList, 
            onToggleSelect = onToggleTkbm, 
            isSelected = isTkbmSelected
        )
    }
}

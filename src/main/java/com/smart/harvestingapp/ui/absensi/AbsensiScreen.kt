/*
 * Runs the attendance screen as a sequence of steps held in checkInStep: dashboard, attendance
 * type, asistensi target form, employee picker, evidence photo, confirmation, and the separate
 * checkout list. AbsensiScreen keeps its state in remembered MutableStates and passes them by
 * reference to suspend helpers. These helpers read the session flows with first(), write local
 * attendance through the shared absensi functions and update the states in place. A check-in saves
 * a local row with a JPEG on disk. After an asistensi check-in, the target's TPH list is
 * downloaded once through pendingTphSyncScope. Cek absensi compares the active month's local rows
 * with the server and can re-upload the rows missing there.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.provider.Settings
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.AttendanceDto
import com.smart.harvestingapp.data.network.SyncController
import com.smart.harvestingapp.data.session.SessionStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableFloatState

/**
 * Levels for which the kemandoran filter is dropped, both in scopedEmployees and in
 * attendanceScopeFilter.
 */
private val highLevels = setOf("AST", "MD1", "MGR", "KSI", "ADM")

@Composable
fun AbsensiScreen(sessionStore: SessionStore, api: ApiService) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val localeId = remember { Locale.forLanguageTag("id-ID") }
    // Today's yyyy-MM-dd in the device time zone, remembered once for as long as the screen stays
    // in the composition.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }

    // The session flows start as null, so the first frames see null values before DataStore emits.
    val kebun = sessionStore.fcbaFlow.collectAsState(initial = null)
    val afdeling = sessionStore.afdelingFlow.collectAsState(initial = null)
    val mandoran = sessionStore.gangcodeFlow.collectAsState(initial = null)
    val level = sessionStore.levelFlow.collectAsState(initial = null)
    val position = sessionStore.positionFlow.collectAsState(initial = null)

    val currentAttendance = remember { mutableStateOf<AttendanceDto?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isOffline = remember { mutableStateOf(false) }
    // The current step. The Box below composes exactly one step's UI from it.
    val checkInStep = remember { mutableStateOf(AbsensiCheckInStep.DASHBOARD) }

    val selectedAttendanceType = remember { mutableStateOf<String?>(null) }
    // Starts as "HADIR", and nothing on this screen changes it. Check-in writes it as
    // status_attendance.
    val selectedAttendanceDetail = remember { mutableStateOf<String?>("HADIR") }
    val selectedAsistensiSubtype = remember { mutableStateOf<String?>(null) }
    val targetKebun = remember { mutableStateOf<String?>(null) }
    val targetAfdeling = remember { mutableStateOf<String?>(null) }
    val selectedEmployee = remember { mutableStateOf<EmployeeItem?>(null) }
    val evidencePhoto = remember { mutableStateOf<Bitmap?>(null) }
    // Today's checked-in NIKs. They drive the dashboard count, the "Sudah absen" marks in the
    // picker and the duplicate check in submitCheckIn. The next two sets are only kept up to date
    // here.
    val checkedInTodayNiks = remember { mutableStateOf<Set<String>>(emptySet()) }
    val checkedInTodayNiksNonBm = remember { mutableStateOf<Set<String>>(emptySet()) }
    val checkedInTodayNiksForMandor = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The target (kebun, afdeling) left by an asistensi check-in; null means no TPH download is
    // pending.
    val pendingTphSyncScope = remember { mutableStateOf<Pair<String, String>?>(null) }
    val ancakText = remember { mutableStateOf("") }
    val searchQuery = remember { mutableStateOf("") }
    // The NIK of the last ancak lookup. Picking the same employee again does not query the server
    // a second time.
    val lastAncakLookupNik = remember { mutableStateOf<String?>(null) }
    val isFetchingAncak = remember { mutableStateOf(false) }
    val isSyncingTphAsistensi = remember { mutableStateOf(false) }
    val employeeCache = remember { mutableStateOf<List<EmployeeItem>>(emptyList()) }
    val syncSuccessDialogMessage = remember { mutableStateOf("") }

    val cekAbsensiDialogState = remember { mutableStateOf<CekAbsensiDialogData?>(null) }
    val showInconsistencyConfirmDialog = remember { mutableStateOf(false) }
    val mismatchingListForSync = remember { mutableStateOf<List<Map<String, Any?>>?>(null) }

    // Reloads all three checked-in sets for today. The mandor set uses the current mandoran, or ""
    // while it is still null.
    suspend fun refreshCheckedIn() {
        checkedInTodayNiks.value = loadCheckedInNiksForDate(context, today)
        checkedInTodayNiksNonBm.value = loadCheckedInNiksForDateNonBm(context, today)
        checkedInTodayNiksForMandor.value = loadCheckedInNiksForMandor(context, today, mandoran.value.orEmpty())
    }

    // Runs once per entry. The employee cache loads first, then the user's own attendance, one
    // after the other.
    LaunchedEffect(Unit) {
        employeeCache.value = loadEmployeeCache(context)
        absensiInitialLoad(sessionStore, context, api, today, error, isLoading, isOffline, currentAttendance)
    }
    // Keyed on mandoran and the step, so returning to the dashboard after a check-in refreshes the
    // counts.
    LaunchedEffect(mandoran.value, checkInStep.value) { refreshCheckedIn() }
    // An asistensi check-in leaves the target kebun/afdeling here; its TPH list is downloaded once.
    LaunchedEffect(pendingTphSyncScope.value) {
        // Setting the scope back to null at the end reruns this effect, and the rerun returns here
        // at once.
        val target = pendingTphSyncScope.value ?: return@LaunchedEffect
        isSyncingTphAsistensi.value = true
        syncTphForAsistensi(sessionStore, target.first, target.second, context, isSyncingTphAsistensi)
        pendingTphSyncScope.value = null
    }

    // Clears the per-employee choices and the error, but keeps the attendance type and the
    // asistensi target.
    fun resetSelection() {
        selectedEmployee.value = null
        evidencePhoto.value = null
        ancakText.value = ""
        searchQuery.value = ""
        lastAncakLookupNik.value = null
        error.value = null
    }

    Box(Modifier.fillMaxSize()) {
        // The checkout list replaces the whole scrolling column, and its back button returns to
        // the dashboard. The loading overlay below still covers it.
        if (checkInStep.value == AbsensiCheckInStep.CHECKOUT_LIST) {
            AbsensiCheckoutListScreen(
                sessionStore = sessionStore,
                initialDate = today,
                onBack = { checkInStep.value = AbsensiCheckInStep.DASHBOARD }
            )
        } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (checkInStep.value) {
                AbsensiCheckInStep.DASHBOARD -> AbsensiDashboard(
                    currentAttendance = currentAttendance.value,
                    isOffline = isOffline.value,
                    checkedInCount = checkedInTodayNiks.value.size,
                    onCheckIn = { resetSelection(); checkInStep.value = AbsensiCheckInStep.PILIH_TIPE },
                    onCheckOut = {
                        scope.launch {
                            runCheckOutAction {
                                absensiCheckOutAction(sessionStore, localeId, context, today, currentAttendance, error, isLoading, checkInStep)
                            }
                        }
                    },
                    onCekAbsensi = {
                        scope.launch {
                            runCekAbsensiAction {
                                cekAbsensi(context, api, sessionStore, isLoading, error, cekAbsensiDialogState, mismatchingListForSync)
                            }
                        }
                    },
                    onRefresh = {
                        scope.launch {
                            runRefreshAction {
                                isLoading.value = true
                                var errorMsg: String? = null
                                // A thrown failure sets errorMsg to its message and leaves the
                                // summary as "".
                                val summary = runCatching {
                                    SyncController().sync(
                                        context, api, sessionStore, SyncController.SyncMode.EMPLOYEE,
                                        kebun.value, afdeling.value, onStep = ::syncEmployeeDataNoop
                                    )
                                }.getOrElse { e -> errorMsg = e.message ?: "Gagal sync karyawan"; "" }
                                // A sync that did not throw still counts as failed when the stored
                                // ok flag is exactly false; its summary then becomes the error. A
                                // null flag counts as success.
                                if (errorMsg == null && sessionStore.syncEmployeeOkFlow.first() == false) errorMsg = summary
                                val isMgr = level.value.equals("MGR", ignoreCase = true)
                                syncEmployeeDataDone(context, errorMsg, employeeCache, isMgr, kebun, afdeling, syncSuccessDialogMessage)
                                isLoading.value = false
                            }
                        }
                    }
                )
                // Never reached, because the if above handles CHECKOUT_LIST; this branch only
                // completes the when.
                AbsensiCheckInStep.CHECKOUT_LIST -> Unit
                AbsensiCheckInStep.PILIH_TIPE -> {
                    Text("Pilih Tipe Absensi", style = MaterialTheme.typography.titleLarge)
                    // Reguler clears the subtype and target and goes straight to the picker. Antar
                    // kebun clears the target. Antar afdeling presets the target kebun to the
                    // user's own, so only an afdeling is left to choose.
                    Button(onClick = {
                        selectedAttendanceType.value = "REGULAR"
                        selectedAsistensiSubtype.value = null
                        targetKebun.value = null
                        targetAfdeling.value = null
                        checkInStep.value = AbsensiCheckInStep.SCAN_QR
                    }, modifier = Modifier.fillMaxWidth()) { Text("Reguler") }
                    Button(onClick = {
                        selectedAttendanceType.value = "ASISTENSI"
                        selectedAsistensiSubtype.value = "ANTAR_KEBUN"
                        targetKebun.value = null
                        targetAfdeling.value = null
                        checkInStep.value = AbsensiCheckInStep.FORM_ANTAR_KEBUN
                    }, modifier = Modifier.fillMaxWidth()) { Text("Asistensi Antar Kebun") }
                    Button(onClick = {
                        selectedAttendanceType.value = "ASISTENSI"
                        selectedAsistensiSubtype.value = "ANTAR_AFD"
                        targetKebun.value = kebun.value
                        targetAfdeling.value = null
                        checkInStep.value = AbsensiCheckInStep.FORM_ANTAR_AFD
                    }, modifier = Modifier.fillMaxWidth()) { Text("Asistensi Antar Afdeling") }
                    TextButton(onClick = { checkInStep.value = AbsensiCheckInStep.DASHBOARD }) { Text("Kembali") }
                }
                AbsensiCheckInStep.FORM_ANTAR_KEBUN, AbsensiCheckInStep.FORM_ANTAR_AFD -> AsistensiTargetForm(
                    antarKebun = checkInStep.value == AbsensiCheckInStep.FORM_ANTAR_KEBUN,
                    userFcba = kebun.value.orEmpty(),
                    userAfdeling = afdeling.value.orEmpty(),
                    targetKebun = targetKebun,
                    targetAfdeling = targetAfdeling,
                    onNext = { checkInStep.value = AbsensiCheckInStep.SCAN_QR },
                    onBack = { checkInStep.value = AbsensiCheckInStep.PILIH_TIPE }
                )
                AbsensiCheckInStep.SCAN_QR -> EmployeePicker(
                    employees = scopedEmployees(employeeCache.value, kebun.value, afdeling.value, mandoran.value, level.value),
                    checkedIn = checkedInTodayNiks.value,
                    searchQuery = searchQuery,
                    onSelect = { emp ->
                        selectedEmployee.value = emp
                        ancakText.value = emp.ancakDefault
                        error.value = null
                        if (lastAncakLookupNik.value != emp.nik && emp.ancakDefault.isBlank()) {
                            lastAncakLookupNik.value = emp.nik
                            isFetchingAncak.value = true
                            scope.launch {
                                fetchAncakForEmployee(
                                    emp, kebun.value.orEmpty(), afdeling.value.orEmpty(), mandoran.value.orEmpty(),
                                    mandoran, position, api, ancakText, isFetchingAncak
                                )
                            }
                        }
                        checkInStep.value = AbsensiCheckInStep.FOTO
                    },
                    onBack = { checkInStep.value = AbsensiCheckInStep.PILIH_TIPE }
                )
                AbsensiCheckInStep.FOTO -> EvidencePhotoStep(
                    photo = evidencePhoto.value,
                    onPhoto = { evidencePhoto.value = it; error.value = null },
                    onRetake = { evidencePhoto.value = null },
                    onNext = { checkInStep.value = AbsensiCheckInStep.KONFIRMASI },
                    onBack = { checkInStep.value = AbsensiCheckInStep.SCAN_QR }
                )
                AbsensiCheckInStep.KONFIRMASI -> {
                    Text("Konfirmasi Absensi", style = MaterialTheme.typography.titleLarge)
                    val emp = selectedEmployee.value
                    Text("Karyawan: ${emp?.nama ?: "-"} (${emp?.nik ?: "-"})")
                    Text("Tipe: ${selectedAttendanceType.value ?: "-"}")
                    if (selectedAttendanceType.value == "ASISTENSI") {
                        Text("Tujuan: ${targetKebun.value.orEmpty()} / ${targetAfdeling.value.orEmpty()}")
                    }
                    Text(if (evidencePhoto.value != null) "Foto bukti: ada" else "Foto bukti: belum ada")
                    OutlinedTextField(
                        value = ancakText.value,
                        onValueChange = { ancakText.value = it },
                        label = { Text(if (isFetchingAncak.value) "No. Ancak (memuat...)" else "No. Ancak") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The button is disabled while isLoading is true, which submitCheckIn sets for
                    // the length of the save.
                    Button(
                        enabled = !isLoading.value,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            scope.launch {
                                runCheckInAction {
                                    submitCheckInWithState(
                                        sessionStore, localeId, context, today, selectedAttendanceType, selectedAttendanceDetail,
                                        selectedEmployee, error, isLoading, selectedAsistensiSubtype, targetKebun, targetAfdeling,
                                        evidencePhoto, checkedInTodayNiks, checkedInTodayNiksNonBm, mandoran,
                                        checkedInTodayNiksForMandor, pendingTphSyncScope, ancakText, searchQuery, lastAncakLookupNik,
                                        checkInStep, ancakText.value, getCoordinate(context)
                                    )
                                }
                            }
                        }
                    ) { Text("Konfirmasi") }
                    TextButton(onClick = { checkInStep.value = AbsensiCheckInStep.FOTO }) { Text("Kembali") }
                }
            }
            // The error line is shown under every step of the column, but not on the checkout
            // list.
            error.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (isSyncingTphAsistensi.value) Text("Mengunduh TPH asistensi...")
        }
        // A semi-transparent layer with a spinner drawn above everything in the Box while
        // isLoading is true.
        if (isLoading.value) {
            Box(Modifier.fillMaxSize().background(Color(0x55000000)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }

    // The repair button is offered only when the last check found local rows missing on the
    // server.
    cekAbsensiDialogState.value?.let { data ->
        CekAbsensiDialog(
            data = data,
            canRepair = !mismatchingListForSync.value.isNullOrEmpty(),
            onRepair = { showInconsistencyConfirmDialog.value = true },
            onDismiss = { cekAbsensiDialogState.value = null }
        )
    }
    // Confirm starts the repair, which closes both dialogs itself before it uploads.
    if (showInconsistencyConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showInconsistencyConfirmDialog.value = false },
            title = { Text("Perbaiki Data Absensi") },
            text = { Text("${mismatchingListForSync.value?.size ?: 0} data absensi tidak ada di server dan akan diunggah ulang.") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        runRepairAndSync(
                            showInconsistencyConfirmDialog, sessionStore, cekAbsensiDialogState, context, api, error,
                            isLoading, kebun, afdeling, mandoran, mismatchingListForSync
                        )
                    }
                }) { Text("Perbaiki & Sync") }
            },
            dismissButton = { TextButton(onClick = { showInconsistencyConfirmDialog.value = false }) { Text("Batal") } }
        )
    }
    // A blank message hides the dialog, and both dismiss paths reset it to "".
    if (syncSuccessDialogMessage.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { syncSuccessDialogMessage.value = "" },
            text = { Text(syncSuccessDialogMessage.value) },
            confirmButton = { TextButton(onClick = { syncSuccessDialogMessage.value = "" }) { Text("OK") } }
        )
    }
}

/**
 * Shows only what it receives: the user's own attendance today, the work schedule, the count of
 * employees checked in today, and the four action buttons.
 */
@Composable
private fun AbsensiDashboard(
    currentAttendance: AttendanceDto?,
    isOffline: Boolean,
    checkedInCount: Int,
    onCheckIn: () -> Unit,
    onCheckOut: () -> Unit,
    onCekAbsensi: () -> Unit,
    onRefresh: () -> Unit
) {
    Text("Absensi", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    if (isOffline) Text("Offline: data dari perangkat", color = MaterialTheme.colorScheme.error)
    // getWorkSchedule is called on every recomposition. Its note is appended in parentheses only
    // when it is non-null.
    val schedule = getWorkSchedule()
    Text("Jadwal kerja: ${schedule.start} - ${schedule.end}${schedule.note?.let { " ($it)" } ?: ""}")
    if (currentAttendance != null) {
        Text("Masuk: ${currentAttendance.time_in ?: "-"}")
        Text("Keluar: ${currentAttendance.time_out ?: "-"}")
    } else {
        Text("Belum ada absensi hari ini")
    }
    Text("Sudah absen hari ini: $checkedInCount")
    Button(onClick = onCheckIn, modifier = Modifier.fillMaxWidth()) { Text("Check In") }
    Button(onClick = onCheckOut, modifier = Modifier.fillMaxWidth()) { Text("Check Out") }
    OutlinedButton(onClick = onCekAbsensi, modifier = Modifier.fillMaxWidth()) { Text("Cek Absensi") }
    OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) { Text("Sync Data Karyawan") }
}

/**
 * Picks the asistensi destination from the cached business units and sections, which are loaded
 * once when the form enters the composition. Lanjut is enabled only when both the kebun and the
 * afdeling are set.
 */
@Composable
private fun AsistensiTargetForm(
    antarKebun: Boolean,
    userFcba: String,
    userAfdeling: String,
    targetKebun: MutableState<String?>,
    targetAfdeling: MutableState<String?>,
    onNext: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val units = remember { mutableStateOf<List<BusinessUnitItemAbs>>(emptyList()) }
    val sections = remember { mutableStateOf<List<SectionItemAbs>>(emptyList()) }
    LaunchedEffect(Unit) {
        units.value = loadBusinessUnitCache(context)
        sections.value = loadSectionCache(context)
    }
    Text(if (antarKebun) "Asistensi Antar Kebun" else "Asistensi Antar Afdeling", style = MaterialTheme.typography.titleLarge)
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
        if (antarKebun) {
            item { Text("Kebun tujuan", fontWeight = FontWeight.Bold) }
            // Lists only units of type E, ignoring case, and leaves out the user's own fcba.
            items(units.value.filter { it.fcType.equals("E", true) && !it.fcCode.equals(userFcba, true) }) { bu ->
                SelectRow("${bu.fcCode} - ${bu.fcName}", targetKebun.value == bu.fcCode) {
                    // Choosing a new kebun clears the afdeling, so an afdeling from another kebun
                    // cannot stay selected.
                    targetKebun.value = bu.fcCode
                    targetAfdeling.value = null
                }
            }
        }
        // With no kebun chosen this is "", and only sections whose fcba is null or empty match it.
        val kebunTujuan = targetKebun.value.orEmpty()
        item { Text("Afdeling tujuan", fontWeight = FontWeight.Bold) }
        items(sections.value.filter {
            // In antar afdeling mode, the user's own afdeling is left out of the list.
            it.fcba.orEmpty().equals(kebunTujuan, true) && (antarKebun || !it.fcCode.equals(userAfdeling, true))
        }) { sec ->
            SelectRow("${sec.fcCode} - ${sec.fcName}", targetAfdeling.value == sec.fcCode) { targetAfdeling.value = sec.fcCode }
        }
    }
    Button(
        enabled = !targetKebun.value.isNullOrBlank() && !targetAfdeling.value.isNullOrBlank(),
        onClick = onNext,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Lanjut") }
    TextButton(onClick = onBack) { Text("Kembali") }
}

@Composable
private fun SelectRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected row gets a check mark and bold text; the whole width is clickable.
    Text(
        (if (selected) "✓ " else "") + label,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)
    )
}

@Composable
private fun EmployeePicker(
    employees: List<EmployeeItem>,
    checkedIn: Set<String>,
    searchQuery: MutableState<String>,
    onSelect: (EmployeeItem) -> Unit,
    onBack: () -> Unit
) {
    Text("Pilih Karyawan", style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        label = { Text("Cari karyawan") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    val q = searchQuery.value.trim()
    // Filters by NIK or name containing the trimmed query, ignoring case; a blank query shows
    // every employee.
    val shown = employees.filter { q.isBlank() || it.nik.contains(q, true) || it.nama.contains(q, true) }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 460.dp)) {
        // Rows are keyed by NIK, and LazyColumn requires each key to be unique within shown.
        items(shown, key = { it.nik }) { emp ->
            val done = checkedIn.any { it.equals(emp.nik, true) }
            Column(
                Modifier.fillMaxWidth()
                    .clickable(enabled = !done, onClick = EmployeeSelectAction(onSelect, emp))
                    .padding(vertical = 8.dp)
            ) {
                Text(emp.nama, fontWeight = FontWeight.Bold)
                Text("${emp.nik} · ${emp.gangCode}${if (done) " · Sudah absen" else ""}")
            }
            HorizontalDivider()
        }
    }
    if (shown.isEmpty()) Text("Tidak ada karyawan")
    TextButton(onClick = onBack) { Text("Kembali") }
}

@Composable
private fun EvidencePhotoStep(
    photo: Bitmap?,
    onPhoto: (Bitmap) -> Unit,
    onRetake: () -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit
) {
    Text("Foto Bukti", style = MaterialTheme.typography.titleLarge)
    // The live camera is composed only while there is no photo, so a retake rebinds the camera.
    if (photo != null) {
        Image(photo.asImageBitmap(), contentDescription = "Foto bukti", modifier = Modifier.fillMaxWidth().height(240.dp))
        OutlinedButton(onClick = onRetake, modifier = Modifier.fillMaxWidth()) { Text("Ulangi Foto") }
    } else {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        val isTakingPhoto = remember { mutableStateOf(false) }
        // The capture use case, preview view and single-thread executor are remembered, so they
        // survive recomposition while the camera branch stays composed.
        val imageCapture = remember { ImageCapture.Builder().build() }
        val previewView = remember { PreviewView(context) }
        val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
        // Binds the back camera's preview and capture to the lifecycle once the provider is ready.
        // unbindAll runs first so that use cases from an earlier binding are released. Any failure
        // is swallowed, and the preview stays blank.
        DisposableEffect(lifecycleOwner) {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            cameraProviderFuture.addListener({
                runCatching {
                    val provider = cameraProviderFuture.get()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    provider.unbindAll()
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                }
            }, ContextCompat.getMainExecutor(context))
            // Serves as this effect's dispose result, built from the effect scope and the provider
            // future.
            CameraProviderDisposableEffectResult(this, cameraProviderFuture)
        }
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxWidth().height(240.dp))
        Button(
            enabled = !isTakingPhoto.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                isTakingPhoto.value = true
                imageCapture.takePicture(cameraExecutor, PhotoCaptureCallback(onPhoto, isTakingPhoto))
            }
        ) { Text("Ambil Foto") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("Kembali") }
        // Lanjut is enabled even without a photo; submitCheckIn rejects a missing photo later.
        Button(onClick = onNext) { Text("Lanjut") }
    }
}

@Composable
private fun CekAbsensiDialog(data: CekAbsensiDialogData, canRepair: Boolean, onRepair: () -> Unit, onDismiss: () -> Unit) {
    // A three-column table with weights 1 : 0.3 : 0.3. A check mark or a cross shows whether each
    // row exists locally and on the server.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(data.title) },
        text = {
            Column {
                Text(data.subtitle)
                Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text("NIK / Nama", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("Lokal", Modifier.weight(0.3f), fontWeight = FontWeight.Bold)
                    Text("Server", Modifier.weight(0.3f), fontWeight = FontWeight.Bold)
                }
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(data.rows) { r ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text("${r.nik}\n${r.nama}", Modifier.weight(1f))
                            Text(if (r.local) "✓" else "✗", Modifier.weight(0.3f))
                            Text(if (r.server) "✓" else "✗", Modifier.weight(0.3f))
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (canRepair) TextButton(onClick = onRepair) { Text("Perbaiki") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } }
    )
}

/** The user's own attendance today: the local row when there is one, else the server's. */
suspend fun loadAbsensi(
    sessionStore: SessionStore,
    context: Context,
    api: ApiService,
    today: String,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    isOffline: MutableState<Boolean>,
    currentAttendance: MutableState<AttendanceDto?>,
    overlay: Boolean = false
) {
    // overlay only turns loading on. The finally block turns it off in every case.
    if (overlay) isLoading.value = true
    try {
        // A missing NIK or fcba becomes "", and the queries below still run with it.
        val nik = sessionStore.idkaryawanFlow.first()?.trim().orEmpty()
        val fcba = sessionStore.fcbaFlow.first()?.trim().orEmpty()
        // Takes the last local row for this NIK, ignoring case, whose normalized tanggal is today.
        val local = loadLocalAttendance(context).lastOrNull {
            it["kode_karyawan"]?.toString()?.trim().equals(nik, true) &&
                normalizeTanggalYmd(it["tanggal"]?.toString(), "") == today
        }
        // Only an IOException marks the screen offline. A non-2xx answer leaves server null but
        // still online, and any other exception goes to the outer catch and sets the error.
        val server = try {
            val res = api.getAbsensis(mapOf("tanggal" to today, "kode_karyawan" to nik, "fcba" to fcba))
            isOffline.value = false
            if (res.isSuccessful) res.body()?.data?.lastOrNull() else null
        } catch (e: IOException) {
            isOffline.value = true
            null
        }
        // A local row wins over the server's row.
        currentAttendance.value = local?.let { localRowToAttendanceDto(it) } ?: server
    } catch (e: Exception) {
        error.value = e.message ?: "Gagal memuat absensi"
    } finally {
        isLoading.value = false
    }
}

private fun localRowToAttendanceDto(row: Map<String, Any?>): AttendanceDto {
    // Turns blank values and the literal "null" text (any case) into null.
    fun s(k: String) = row[k]?.toString()?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", true) }
    // An id that does not parse becomes 0. section falls back to afdeling, and a mandays value
    // that does not parse becomes null.
    return AttendanceDto(
        id = parseLocalServerId(row["id"]) ?: 0L, tanggal = s("tanggal"), time_in = s("time_in"), time_out = s("time_out"),
        location_in = s("location_in"), location_out = s("location_out"), kode_karyawan_mandor = s("kode_karyawan_mandor"),
        namamandor = null, kode_karyawan = s("kode_karyawan"), namakaryawan = s("nama_karyawan"), pengancakan = s("no_ancak"),
        attendance_type = s("attendance_type"), exception_case = null, no_ba_exca = null, fcba = s("fcba"),
        section = s("section") ?: s("afdeling"), gang = s("gang"), attendance = s("attendance"), mandays = s("mandays")?.toDoubleOrNull(),
        status_attendance = s("status_attendance"), fcba_destination = s("fcba_destination"),
        section_destination = s("section_destination"), kemandoran = s("kemandoran"), image = null,
        id_device = s("id_device"), mac_address = s("mac_address")
    )
}

/** Checks out the current attendance in the local store; the upload is queued by the store. */
suspend fun checkOutAbsensi(
    sessionStore: SessionStore,
    localeId: Locale,
    context: Context,
    today: String,
    currentAttendance: MutableState<AttendanceDto?>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // With no current attendance, nothing happens and no loading is shown.
    val cur = currentAttendance.value ?: return
    // Already checked out: nothing to do, the list of workers comes next.
    if (!cur.time_out.isNullOrBlank()) return
    isLoading.value = true
    try {
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", localeId).format(Date())
        val coord = getCoordinate(context)
        // The row's tanggal is normalized with today as the fallback. An id of 0 or less is passed
        // as null, which covers the 0 that localRowToAttendanceDto gives.
        val id = updateLocalAttendanceForCheckout(
            context, normalizeTanggalYmd(cur.tanggal, today), cur.kode_karyawan.orEmpty(), now, coord, cur.id.takeIf { it > 0L }
        )
        // A null id means no local row was updated, and the in-memory attendance is left
        // unchanged.
        if (id == null) {
            error.value = "Data absensi lokal tidak ditemukan."
        } else {
            // Only the in-memory copy is updated here; the new id, time-out and location show on
            // the dashboard.
            currentAttendance.value = cur.copy(id = id, time_out = now, location_out = coord)
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Gagal check out."
    } finally {
        isLoading.value = false
    }
}

/** Saves the check-in row with its evidence photo and queues its upload (saveLocalAttendance). */
internal suspend fun submitCheckIn(
    sessionStore: SessionStore,
    locale: Locale,
    context: Context,
    today: String,
    selectedAttendanceType: MutableState<String?>,
    selectedAttendanceDetail: MutableState<String?>,
    selectedEmployee: MutableState<EmployeeItem?>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    selectedAsistensiSubtype: MutableState<String?>,
    targetKebun: MutableState<String?>,
    targetAfdeling: MutableState<String?>,
    evidencePhoto: MutableState<Bitmap?>,
    checkedInTodayNiks: MutableState<Set<String>>,
    checkedInTodayNiksNonBm: MutableState<Set<String>>,
    mandoran: State<String?>,
    checkedInTodayNiksForMandor: MutableState<Set<String>>,
    pendingTphSyncScope: MutableState<Pair<String, String>?>,
    ancakText: MutableState<String>,
    searchQuery: MutableState<String>,
    lastAncakLookupNik: MutableState<String?>,
    checkInStep: MutableState<AbsensiCheckInStep>,
    ancak: String,
    coord: String?
) {
    val emp = selectedEmployee.value
    val photo = evidencePhoto.value
    val type = selectedAttendanceType.value ?: "REGULAR"
    // Checked in order, and the first failing check sets the error and returns before loading
    // starts. The duplicate check matches NIKs ignoring case.
    when {
        emp == null -> { error.value = "Pilih karyawan terlebih dahulu."; return }
        photo == null -> { error.value = "Ambil foto bukti terlebih dahulu."; return }
        checkedInTodayNiks.value.any { it.equals(emp.nik, true) } -> { error.value = "${emp.nama} sudah absen hari ini."; return }
        type == "ASISTENSI" && (targetKebun.value.isNullOrBlank() || targetAfdeling.value.isNullOrBlank()) -> {
            error.value = "Pilih kebun dan afdeling tujuan asistensi."; return
        }
    }
    // Both are known non-null after the checks above; these lines only let the compiler treat them
    // as non-null.
    emp!!; photo!!
    isLoading.value = true
    try {
        val fcba = sessionStore.fcbaFlow.first()?.trim().orEmpty()
        val afdeling = sessionStore.afdelingFlow.first()?.trim().orEmpty()
        val level = sessionStore.levelFlow.first()?.trim().orEmpty()
        val position = sessionStore.positionFlow.first()?.trim().orEmpty()
        val mandorNik = sessionStore.idkaryawanFlow.first()?.trim().orEmpty()
        // A blank mandoran falls back to the selected employee's gang code.
        val mandoranRaw = mandoran.value?.trim().orEmpty().ifBlank { emp.gangCode }
        val now = Date()
        // The same Date gives both time_in and the photo file name's millis, so the two match.
        val timeIn = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(now)
        // The JPEG is written at quality 80 on the IO dispatcher as <nik>_<millis>.jpg under
        // absensi_photos, which is created if missing.
        val photoPath = withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "absensi_photos").apply { mkdirs() }
            val f = File(dir, "${emp.nik}_${now.time}.jpg")
            FileOutputStream(f).use { photo.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            f.absolutePath
        }
        val schedule = getWorkSchedule()
        // linkedMapOf keeps insertion order. A missing coordinate is stored as "-".
        val payload = linkedMapOf<String, Any>(
            "tanggal" to today,
            "kode_karyawan" to emp.nik,
            "nama_karyawan" to emp.nama,
            "time_in" to timeIn,
            "location_in" to (coord ?: "-"),
            "no_ancak" to ancak.trim(),
            "attendance" to "H",
            "attendance_type" to type,
            "status_attendance" to (selectedAttendanceDetail.value ?: "HADIR"),
            "fcba" to fcba,
            "section" to afdeling,
            "afdeling" to afdeling,
            "gang" to normalizeGang(mandoranRaw, position),
            "kemandoran" to buildKemandoranForApi(level, mandoranRaw).ifBlank { mandoranRaw },
            "kemandoran_raw" to mandoranRaw,
            "kode_karyawan_mandor" to mandorNik,
            "id_device" to (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "-"),
            "mac_address" to resolveMacAddress(context),
            "mandays" to computeMandays(timeIn, schedule.start, schedule.end),
            "photo_path" to photoPath
        )
        // The destination fields are added only for asistensi rows.
        if (type == "ASISTENSI") {
            payload["fcba_destination"] = targetKebun.value.orEmpty()
            payload["section_destination"] = targetAfdeling.value.orEmpty()
        }
        saveLocalAttendance(context, payload)
        // The sets are reloaded after the save, so the dashboard count and the picker marks
        // include the new row.
        checkedInTodayNiks.value = loadCheckedInNiksForDate(context, today)
        checkedInTodayNiksNonBm.value = loadCheckedInNiksForDateNonBm(context, today)
        checkedInTodayNiksForMandor.value = loadCheckedInNiksForMandor(context, today, mandoranRaw)
        // Setting this scope triggers the TPH download effect in AbsensiScreen.
        if (type == "ASISTENSI") pendingTphSyncScope.value = targetKebun.value.orEmpty() to targetAfdeling.value.orEmpty()
        // The Toast is shown on the main dispatcher.
        withContext(Dispatchers.Main) { Toast.makeText(context, "Absensi ${emp.nama} tersimpan", Toast.LENGTH_SHORT).show() }
        // A successful save clears the selection and returns to the dashboard. The type and target
        // stay until the next type choice.
        selectedEmployee.value = null
        evidencePhoto.value = null
        ancakText.value = ""
        searchQuery.value = ""
        lastAncakLookupNik.value = null
        selectedAsistensiSubtype.value = null
        error.value = null
        checkInStep.value = AbsensiCheckInStep.DASHBOARD
    } catch (e: Exception) {
        error.value = e.message ?: "Gagal menyimpan absensi."
    } finally {
        isLoading.value = false
    }
}

/** The ancak of the employee's latest attendance on the server in this kemandoran, or null. */
suspend fun fetchAncakFromServer(
    api: ApiService,
    nik: String,
    userFcba: String,
    userAfdeling: String,
    userGangCode: String,
    mandoran: String,
    position: String
): String? {
    // Uses the mandoran argument or, when it is blank, normalizeGang of the gang code and
    // position, then trims and upper-cases it.
    val kemandoran = mandoran.ifBlank { normalizeGang(userGangCode, position) }.trim().uppercase(Locale.ROOT)
    val params = linkedMapOf("kode_karyawan" to nik)
    // Optional filters are sent only when non-blank, so with all three blank the server is queried
    // by NIK alone.
    if (userFcba.isNotBlank()) params["fcba"] = userFcba
    if (userAfdeling.isNotBlank()) params["section"] = userAfdeling
    if (kemandoran.isNotBlank()) params["kemandoran"] = kemandoran
    return runCatching {
        val res = api.getAbsensis(params)
        // A non-2xx answer returns null straight from the function. Any thrown error also ends as
        // null through getOrNull.
        if (!res.isSuccessful) return null
        // Keeps rows that have an ancak and takes the greatest "tanggal time_in" string, compared
        // as text.
        res.body()?.data.orEmpty()
            .filter { !it.pengancakan.isNullOrBlank() }
            .maxByOrNull { normalizeTanggalYmd(it.tanggal, "") + " " + it.time_in.orEmpty() }
            ?.pengancakan?.trim()
    }.getOrNull()
}

/** Employees from sync_cache/employee.json (written by the employee sync). */
suspend fun loadEmployeeCache(context: Context): List<EmployeeItem> = withContext(Dispatchers.IO) {
    // A missing file gives an empty list, and a read or parse failure also gives an empty list.
    runCatching {
        val f = File(File(context.filesDir, "sync_cache"), "employee.json")
        if (!f.exists()) return@runCatching emptyList()
        val rows: List<Map<String, Any?>> =
            Gson().fromJson(f.readText(), object : TypeToken<List<Map<String, Any?>>>() {}.type) ?: emptyList()
        rows.mapNotNull { r ->
            fun s(vararg keys: String) = keys.firstNotNullOfOrNull { k -> r[k]?.toString()?.trim()?.takeIf { it.isNotBlank() } }.orEmpty()
            val nik = s("fccode", "FCCODE", "nik", "kode_karyawan")
            // Rows without any NIK key are dropped.
            if (nik.isBlank()) return@mapNotNull null
            EmployeeItem(
                nik = nik,
                nama = s("fcname", "FCNAME", "nama"),
                fcba = s("fcba", "FCBA"),
                afdeling = s("sectionname", "SECTIONNAME", "afdeling"),
                gangCode = s("gangcode", "GANGCODE"),
                ancakDefault = s("noancak", "NOANCAK"),
                position = s("fctype", "FCTYPE", "position"),
                activation = s("activation", "ACTIVATION"),
                photoRaw = r["photo"]?.toString()
            )
        }
    }.getOrDefault(emptyList())
}

// Active employees of the user's kebun/afdeling; mandor-level users see their own kemandoran only.
private fun scopedEmployees(all: List<EmployeeItem>, fcba: String?, afdeling: String?, mandoran: String?, level: String?): List<EmployeeItem> {
    // Example: AST keeps the afdeling filter but drops the kemandoran, while MGR drops both. A
    // blank activation counts as active, as does "Y" in any case.
    val lvl = level?.trim()?.uppercase(Locale.ROOT).orEmpty()
    val gang = if (lvl in highLevels) "" else mandoran?.trim().orEmpty()
    val afd = if (lvl == "MGR" || lvl == "KSI" || lvl == "ADM") "" else afdeling?.trim().orEmpty()
    return all.filter { e ->
        (e.activation.isBlank() || e.activation.equals("Y", true)) &&
            (fcba.isNullOrBlank() || e.fcba.equals(fcba.trim(), true)) &&
            (afd.isBlank() || e.afdeling.equals(afd, true)) &&
            (gang.isBlank() || e.gangCode.equals(gang, true))
    }
}

/**
 * A missing or unreadable file gives an empty list. Only the lowercase keys fccode, fcname and
 * fctype are read.
 */
private suspend fun loadBusinessUnitCache(context: Context): List<BusinessUnitItemAbs> = withContext(Dispatchers.IO) {
    runCatching {
        val f = File(File(context.filesDir, "sync_cache"), "businessunit.json")
        val rows: List<Map<String, Any>> = Gson().fromJson(f.readText(), BusinessUnitCacheType().type) ?: emptyList()
        rows.map { BusinessUnitItemAbs(it["fccode"]?.toString().orEmpty(), it["fcname"]?.toString().orEmpty(), it["fctype"]?.toString().orEmpty()) }
    }.getOrDefault(emptyList())
}

private suspend fun loadSectionCache(context: Context): List<SectionItemAbs> = withContext(Dispatchers.IO) {
    runCatching {
        val f = File(File(context.filesDir, "sync_cache"), "section_db.json")
        // Gson fills SectionItemAbs directly from section_db.json, and any failure gives an empty
        // list.
        Gson().fromJson<List<SectionItemAbs>>(f.readText(), SectionCacheType().type) ?: emptyList()
    }.getOrDefault(emptyList())
}

/** Rows of the user's scope: fcba, afdeling (not for MGR/KSI/ADM) and kemandoran (not for AST and above). */
internal suspend fun attendanceScopeFilter(sessionStore: SessionStore): (Map<String, Any?>) -> Boolean {
    // The session values are read once. The returned lambda keeps that snapshot and does not
    // follow later session changes.
    val fcba = sessionStore.fcbaFlow.first()?.trim().orEmpty()
    val level = sessionStore.levelFlow.first()?.trim()?.uppercase(Locale.ROOT).orEmpty()
    val afd = if (level == "MGR" || level == "KSI" || level == "ADM") "" else sessionStore.afdelingFlow.first()?.trim().orEmpty()
    val gang = sessionStore.gangcodeFlow.first()?.trim().orEmpty()
    val kem = if (level in highLevels) "" else buildKemandoranForApi(level, gang).ifBlank { gang }
    return { row -> matchesHomeScopeRow(row, fcba, afd, kem) }
}

/** Compares this month's local rows with the server and opens the cek absensi table. */
private suspend fun cekAbsensi(
    context: Context,
    api: ApiService,
    sessionStore: SessionStore,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    cekAbsensiDialogState: MutableState<CekAbsensiDialogData?>,
    mismatchingListForSync: MutableState<List<Map<String, Any?>>?>
) {
    // The loading overlay stays on until the finally block, even when the check throws.
    isLoading.value = true
    try {
        val fcba = sessionStore.fcbaFlow.first()?.trim().orEmpty()
        val afdeling = sessionStore.afdelingFlow.first()?.trim().orEmpty()
        val level = sessionStore.levelFlow.first()?.trim().orEmpty()
        val gang = sessionStore.gangcodeFlow.first()?.trim().orEmpty()
        val position = sessionStore.positionFlow.first()?.trim().orEmpty()
        val filter = attendanceScopeFilter(sessionStore)
        // The check supplies both the server rows and the local rows missing there, and the same
        // scope filter is used for both.
        val check = checkInconsistenciesActiveMonth(context, api, fcba, afdeling, level, gang, position, filter)
        val (start, end) = computeActiveMonthRangeYmd()
        val localRows = loadLocalAttendance(context).filter {
            // A tanggal that cannot be normalized falls back to the range start, so such a row
            // still counts as inside the month.
            filter(it) && isYmdWithinInclusiveRange(normalizeTanggalYmd(it["tanggal"]?.toString(), start), start, end)
        }
        val serverIds = check.serverRows.map { it.id }.toSet()
        val localIds = localRows.mapNotNull { parseLocalServerId(it["id"]) }.toSet()
        // Example: local ids {1, 2} and server ids {2, 3} give row 1 marked local only, row 2
        // marked both, and row 3 marked server only. A local row without a parsable id shows "-"
        // and no server mark.
        val rows = localRows.map { r ->
            val id = parseLocalServerId(r["id"])
            CekAbsensiRow(
                id = id?.toString() ?: "-",
                nik = r["kode_karyawan"]?.toString().orEmpty(),
                nama = r["nama_karyawan"]?.toString().orEmpty(),
                local = true,
                server = id != null && id in serverIds
            )
        } + check.serverRows.filter { it.id !in localIds }.map {
            CekAbsensiRow(it.id.toString(), it.kode_karyawan.orEmpty(), it.namakaryawan.orEmpty(), local = false, server = true)
        }
        // The repair list comes from the check itself, not from the table built above.
        mismatchingListForSync.value = check.mismatching
        cekAbsensiDialogState.value = CekAbsensiDialogData(
            title = "Cek Absensi $start s/d $end",
            subtitle = if (check.mismatching.isEmpty()) "Data lokal sesuai dengan server."
            else "${check.mismatching.size} data lokal tidak ada di server.",
            rows = rows
        )
    } catch (e: Exception) {
        error.value = e.message ?: "Gagal cek absensi."
    } finally {
        isLoading.value = false
    }
}

/** Re-uploads this month's rows missing on the server, then closes the cek absensi dialogs. */
internal suspend fun executeRepairAndSync(
    showInconsistencyConfirmDialog: MutableState<Boolean>,
    sessionStore: SessionStore,
    cekAbsensiDialogState: MutableState<CekAbsensiDialogData?>,
    context: Context,
    api: ApiService,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    kebun: State<String?>,
    afdeling: State<String?>,
    mandoran: State<String?>,
    mismatchingListForSync: MutableState<List<Map<String, Any?>>?>
) {
    // Both dialogs close first, so only the loading overlay shows during the upload.
    showInconsistencyConfirmDialog.value = false
    cekAbsensiDialogState.value = null
    isLoading.value = true
    try {
        val level = sessionStore.levelFlow.first()?.trim().orEmpty()
        val position = sessionStore.positionFlow.first()?.trim().orEmpty()
        repairSyncedLocalAttendanceMissingOnServerForActiveMonth(
            context, api, kebun.value.orEmpty(), afdeling.value.orEmpty(), level, mandoran.value.orEmpty(), position,
            attendanceScopeFilter(sessionStore)
        )
        // Cleared only on success; after a failure, the mismatch list stays for another attempt.
        mismatchingListForSync.value = null
        withContext(Dispatchers.Main) { Toast.makeText(context, "Data absensi berhasil diperbaiki", Toast.LENGTH_SHORT).show() }
    } catch (e: Exception) {
        error.value = e.message ?: "Gagal memperbaiki data absensi."
    } finally {
        isLoading.value = false
    }
}

/** The captured frame upright (CameraX reports how far it is rotated). */
internal fun imageProxyToBitmap(image: ImageProxy): Bitmap {
    // The frame is rotated by the degrees CameraX reports. For example, 90 degrees turns a 640×480
    // frame into 480×640. Filtering is on for the rotated copy.
    val bmp = image.toBitmap()
    val degrees = image.imageInfo.rotationDegrees
    if (degrees == 0) return bmp
    return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
}

/**
 * Any exception from onCekAbsensi reaches the caller unhandled; nothing is caught.
 */
private suspend fun runCekAbsensiAction(onCekAbsensi: suspend () -> Unit) {
    onCekAbsensi()
}

/**
 * Exceptions from onCheckIn propagate unchanged, since this wrapper catches nothing.
 */
private suspend fun runCheckInAction(onCheckIn: suspend () -> Unit) {
    onCheckIn()
}

/**
 * Failures inside onCheckOut propagate to the caller, since nothing is caught here.
 */
private suspend fun runCheckOutAction(onCheckOut: suspend () -> Unit) {
    onCheckOut()
}

/**
 * Exceptions thrown by onRefresh propagate to the caller; nothing is caught.
 */
private suspend fun runRefreshAction(onRefresh: suspend () -> Unit) = onRefresh()

/**
 * Before the loop starts, the value stays as it was for 3000 ms, then is 15 for 200 ms and -15 for
 * 200 ms.
 */
private suspend fun runRotationAnimation(rotation: MutableFloatState) {
    delay(3000.milliseconds)
    rotation.floatValue = 15f
    delay(200.milliseconds)
    rotation.floatValue = -15f
    delay(200.milliseconds)
    // Loops until the coroutine is cancelled; each cycle lasts 5400 ms: 5000 at 0, then 200 at 15
    // and 200 at -15.
    while (true) {
        rotation.floatValue = 0f
        delay(2000.milliseconds)
        delay(3000.milliseconds)
        rotation.floatValue = 15f
        delay(200.milliseconds)
        rotation.floatValue = -15f
        delay(200.milliseconds)
    }
}

/**
 * Private to this file, so no other file in the package can use it.
 */
private data class BusinessUnitItemAbs(
    val fcCode: String,
    val fcName: String,
    val fcType: String
)

/**
 * Subclass keeps the generic list-of-maps type that Gson would otherwise lose to erasure.
 */
private class BusinessUnitCacheType : TypeToken<List<Map<String, Any>>>()

/**
 * Binds one employee to the handler so it can serve as a no-argument click action.
 */
private class EmployeeSelectAction(
    private val onSelect: (EmployeeItem) -> Unit,
    private val emp: EmployeeItem
) : () -> Unit {
    /**
     * Each row gets its own instance, so a click passes that row's employee to onSelect.
     */
    override fun invoke() { onSelect(emp) }
}

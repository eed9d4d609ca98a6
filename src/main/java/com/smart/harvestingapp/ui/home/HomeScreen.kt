/*
 * Builds the home tab in Jetpack Compose. HomeScreen collects session flows into state, loads
 * today's counts and the profile photo in effects, and turns master-data sync, TPH scope sync,
 * password change and attendance import into callbacks. HomeScreenContent holds no state of its
 * own: it draws the cards, tiles and dialogs purely from the values and callbacks it is given, and
 * reports user actions back through those lambdas. Bumping refreshKey after a sync or an import
 * restarts the count effect, so the tiles reload from the local stores.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.SyncController
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.absensi.syncTphForAsistensi
import com.smart.harvestingapp.ui.home.ComposableSingletonsHomeScreenKt as S
import com.smart.harvestingapp.ui.login.changePassword
import com.smart.harvestingapp.util.normalizeSyncLevel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Assigning the state's value makes every composable that reads profilePhoto.value recompose with
 * the new image.
 */
internal fun setProfilePhotoBitmap(bitmap: MutableState<Bitmap?>, bmp: Bitmap) {
    bitmap.value = bmp
}

/**
 * True shows the spinner beside the Peta Blok row of the sync dialog and false hides it. The
 * setter passed to the sync is built from this state.
 */
internal fun setSyncLoadingBlok(syncLoadingBlok: MutableState<Boolean>, value: Boolean) {
    syncLoadingBlok.value = value
}

/**
 * Same rule as the Blok flag, but for the Peta Jalan row.
 */
internal fun setSyncLoadingJalan(syncLoadingJalan: MutableState<Boolean>, value: Boolean) {
    syncLoadingJalan.value = value
}

/**
 * Same fields as BusinessUnitItem but a distinct type; values never compare equal across the two.
 */
private data class BusinessUnitItemHome(val fcCode: String, val fcName: String, val fcType: String)

/**
 * A missing or unreadable file or malformed JSON is caught by runCatching and becomes an empty
 * list. A file holding a JSON null also becomes empty through orEmpty. Callers therefore never see
 * an exception or a null.
 */
private fun readCacheRows(file: File, type: java.lang.reflect.Type): List<Map<String, Any?>> =
    runCatching { Gson().fromJson<List<Map<String, Any?>>>(file.readText(), type) }.getOrNull().orEmpty()

/**
 * Home tab: the user's card, today's counts from the local stores, tiles for the other screens,
 * the master-data sync, the TPH scope sync, the profile with password change and the attendance
 * import.
 */
@Composable
fun HomeScreen(
    fullname: String?,
    level: String?,
    fcba: String?,
    afdeling: String?,
    gangcode: String?,
    api: ApiService,
    sessionStore: SessionStore,
    onOpenSettings: () -> Unit,
    onKehadiranClick: () -> Unit,
    onPanenClick: () -> Unit,
    onMuatClick: () -> Unit,
    onSpbClick: () -> Unit,
    onCekDoketClick: () -> Unit
) {
    // The context is captured for the loaders, the photo cache and the import, and all of them run
    // later inside coroutines.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // position and idkaryawan stay as State objects rather than delegates because the loaders
    // receive the State and read .value themselves when they run.
    val position = sessionStore.positionFlow.collectAsState(initial = null)
    val idkaryawan = sessionStore.idkaryawanFlow.collectAsState(initial = null)
    val photo by sessionStore.photoFlow.collectAsState(initial = null)
    val lastLoginAt by sessionStore.lastLoginAtFlow.collectAsState(initial = null)
    // Each ok/at flow starts as null until the store emits. A null ok counts as not synced in
    // needsSync, so the incomplete-data warning can show briefly on first composition.
    val usersOk by sessionStore.syncUsersOkFlow.collectAsState(initial = null)
    val employeeOk by sessionStore.syncEmployeeOkFlow.collectAsState(initial = null)
    val tphOk by sessionStore.syncTphOkFlow.collectAsState(initial = null)
    val vehicleOk by sessionStore.syncVehicleOkFlow.collectAsState(initial = null)
    val sectionOk by sessionStore.syncSectionOkFlow.collectAsState(initial = null)
    val fieldOk by sessionStore.syncFieldOkFlow.collectAsState(initial = null)
    val usersAt by sessionStore.syncUsersAtFlow.collectAsState(initial = null)
    val employeeAt by sessionStore.syncEmployeeAtFlow.collectAsState(initial = null)
    val tphAt by sessionStore.syncTphAtFlow.collectAsState(initial = null)
    val vehicleAt by sessionStore.syncVehicleAtFlow.collectAsState(initial = null)
    val sectionAt by sessionStore.syncSectionAtFlow.collectAsState(initial = null)
    val fieldAt by sessionStore.syncFieldAtFlow.collectAsState(initial = null)

    // A MutableState rather than a delegate, so it can be handed to loadProfilePhoto and written
    // from the IO coroutine.
    val profilePhoto = remember { mutableStateOf<Bitmap?>(null) }
    // The four counts start at 0 and keep their last value if a later load fails, because each
    // loader runs inside runCatching.
    val attendanceCount = remember { mutableStateOf(0) }
    val panenStats = remember { mutableStateOf(0 to 0) }
    val muatCount = remember { mutableStateOf(0) }
    val spbCount = remember { mutableStateOf(0) }
    // Holds the title and message of the current sync step. The progress dialog appears only while
    // this is non-null and isSyncing is true.
    val syncStep = remember { mutableStateOf<Pair<String, String>?>(null) }
    val syncLoadingBlok = remember { mutableStateOf(false) }
    val syncLoadingJalan = remember { mutableStateOf(false) }
    // Passed as a MutableState into syncTphForAsistensi and also read by the TPH dialog for its
    // spinner and button state.
    val isSyncingTph = remember { mutableStateOf(false) }
    var isSyncing by remember { mutableStateOf(false) }
    var showSyncDialog by remember { mutableStateOf(false) }
    var syncResult by remember { mutableStateOf<String?>(null) }
    // Remembers which mode was last started, so the sync dialog can put a spinner on that table's
    // row.
    var syncMode by remember { mutableStateOf(SyncController.SyncMode.FULL) }
    var showTphSyncDialog by remember { mutableStateOf(false) }
    var businessUnits by remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    // Stays null until the TPH dialog is first opened, because the cache is read only at that
    // moment. The content layer treats null as empty.
    var sections by remember { mutableStateOf<List<Map<String, Any?>>?>(null) }
    var showProfileDialog by remember { mutableStateOf(false) }
    // Every increment changes a key of the count effect, which cancels it and starts it again.
    var refreshKey by remember { mutableIntStateOf(0) }

    // The normalized level drives scope, visibility flags and the SPB loader. The other three
    // loaders receive the raw level.
    val levelKey = normalizeSyncLevel(level)
    val normalizedFcba = fcba?.trim().orEmpty()
    val normalizedAfdeling = afdeling?.trim().orEmpty()
    val now = Date()
    // Locale.US keeps the digits ASCII so the string matches stored dates. It is recomputed on
    // each recomposition, so after midnight the next recomposition changes the effect key.
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
    // The hour is in the device's time zone. Bands: 0–10 gives Pagi, 11–14 Siang, 15–17 Sore and
    // 18–23 Malam. For example, 14:59 falls in the Siang band and 15:00 falls in Sore.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val greeting = when {
        hour < 11 -> "Selamat Pagi"
        hour < 15 -> "Selamat Siang"
        hour < 18 -> "Selamat Sore"
        else -> "Selamat Malam"
    }
    val name = fullname?.trim().orEmpty()
    // Splitting on single spaces yields empty pieces for repeated spaces, and the filter drops
    // them. For example, "alpha  beta gamma" gives "AB", and a one-word name gives one letter. A
    // blank name gives an empty string, so Avatar draws a green circle with no text.
    val initials = name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()

    // Each runCatching isolates one loader, so a failure in one leaves its count unchanged while
    // the rest still run. Any change of date, scope, level, gang, id, position or refreshKey
    // cancels a running pass and starts a new one.
    LaunchedEffect(today, normalizedFcba, normalizedAfdeling, levelKey, gangcode, idkaryawan.value, position.value, refreshKey) {
        runCatching { AttendanceCountLoader(context, gangcode, level, normalizedFcba, normalizedAfdeling, position, today, attendanceCount)() }
        runCatching { PanenStatsLoader(level, gangcode, normalizedFcba, normalizedAfdeling, context, today, panenStats)() }
        runCatching { MuatCountLoader(level, normalizedFcba, normalizedAfdeling, context, today, idkaryawan, muatCount)() }
        runCatching { loadSpbCount(levelKey, normalizedFcba, normalizedAfdeling, context, today, idkaryawan, spbCount) }
    }

    // A blank path returns early and leaves any bitmap already shown. The server settings are read
    // on IO because the getter is blocking.
    LaunchedEffect(photo) {
        val path = photo?.trim().orEmpty()
        if (path.isBlank()) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            // The host depends only on whether the server1 type is exactly "PROD". Any other
            // value, including a different case, picks the second host.
            val host = if (sessionStore.getServerSettingsBlocking().server1Type == "PROD") "app.harvest.example" else "dev.harvest.example"
            // A relative path is joined to the host on port 82 with its leading slashes removed.
            // For example, "/img/a.jpg" becomes ".../img/a.jpg" under that host, while a path
            // already starting with "http" is used as is.
            val url = if (path.startsWith("http")) path else "https://$host:82/" + path.trimStart('/')
            // The cache file is named after the last path segment. For example, "img/a.jpg" is
            // stored as "profile_a.jpg" in filesDir, so two photos with the same file name share
            // one cache file.
            loadProfilePhoto(File(context.filesDir, "profile_" + path.substringAfterLast('/')), url, profilePhoto)
        }
    }

    // GetContent passes a null uri when the user cancels, and then nothing runs.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        // Main: the import shows its result in a Toast.
        if (uri != null) scope.launch(Dispatchers.Main) {
            importAttendanceFile(context, uri)
            // Incrementing after the import finishes makes the count effect reload, so the
            // attendance tile shows the imported rows.
            refreshKey++
        }
    }

    // MGR, KSI and ADM sync with a blank afdeling, which covers the whole estate. Every other
    // level is limited to its own afdeling.
    val scopeAfdeling = if (levelKey in setOf("MGR", "KSI", "ADM")) "" else normalizedAfdeling
    // The isSyncing check drops taps while a sync runs. Both the flag and syncMode are set inside
    // the coroutine before the controller is called.
    val onSync: (SyncController.SyncMode) -> Unit = { mode ->
        if (!isSyncing) scope.launch {
            isSyncing = true
            syncMode = mode
            val result = SyncController().sync(
                context, api, sessionStore, mode, normalizedFcba, scopeAfdeling,
                onStep = { title, msg -> showSyncStep(syncStep, title, msg) },
                setLoadingBlok = syncLoadingBlokSetter(syncLoadingBlok),
                setLoadingJalan = syncLoadingJalanSetter(syncLoadingJalan)
            )
            // The step is cleared before isSyncing goes false, so the progress dialog closes.
            // Setting syncResult then opens the result dialog, and refreshKey reloads the counts
            // against the new master data.
            syncStep.value = null
            isSyncing = false
            syncResult = result
            refreshKey++
        }
    }

    // Arguments are positional and follow HomeScreenContent's parameter order. The booleans map
    // to: attendance (always), panen (not KRT/MDP), TPH sync (only KRP, AST, MD1, ADM), muat and
    // SPB (not KRP/MDP), cek doket (not KRP), import (always) and needsSync. For example, level
    // KRP shows the attendance and panen tiles and the TPH option, and hides muat, SPB and cek
    // doket.
    HomeScreenContent(
        name.ifBlank { "-" },
        position.value?.trim().orEmpty(),
        initials,
        profilePhoto.value,
        SimpleDateFormat("EEE, d MMM yyyy", Locale.forLanguageTag("id-ID")).format(now),
        greeting,
        lastLoginAt,
        normalizedFcba,
        normalizedAfdeling,
        gangcode?.trim().orEmpty(),
        idkaryawan.value?.trim().orEmpty(),
        { old, new, onResult ->
            scope.launch {
                // A success passes the Result's value to the dialog as its message. A failure
                // passes the exception message, or the fixed text when that message is null.
                changePassword(api, old, new)
                    .onSuccess { onResult(true, it) }
                    .onFailure { onResult(false, it.message ?: "Gagal mengubah password") }
            }
        },
        isSyncing,
        showSyncDialog,
        syncResult,
        showTphSyncDialog,
        businessUnits,
        sections,
        isSyncingTph.value,
        syncLoadingBlok.value,
        syncLoadingJalan.value,
        syncMode,
        syncStep.value,
        attendanceCount.value,
        panenStats.value,
        muatCount.value,
        spbCount.value,
        levelKey,
        true,
        levelKey !in setOf("KRT", "MDP"),
        levelKey in setOf("KRP", "AST", "MD1", "ADM"),
        levelKey !in setOf("KRP", "MDP"),
        levelKey !in setOf("KRP", "MDP"),
        levelKey != "KRP",
        true,
        listOf(usersOk, employeeOk, tphOk, vehicleOk, sectionOk, fieldOk).any { it != true },
        usersOk,
        employeeOk,
        tphOk,
        vehicleOk,
        sectionOk,
        fieldOk,
        usersAt,
        employeeAt,
        tphAt,
        vehicleAt,
        sectionAt,
        fieldAt,
        onOpenSettings,
        onKehadiranClick,
        onPanenClick,
        onMuatClick,
        onSpbClick,
        onCekDoketClick,
        onSync,
        { show ->
            showSyncDialog = show
            // Closing also clears syncResult, which is what removes the result dialog. The result
            // dialog's close and dismiss actions call this same callback.
            if (!show) syncResult = null
        },
        { importLauncher.launch("application/json") },
        { show ->
            if (show) {
                // Both caches are re-read from sync_cache each time the dialog opens, so it
                // reflects the latest sync. A missing file gives an empty list, and the dialog
                // then offers only its empty item.
                val dir = File(context.filesDir, "sync_cache")
                businessUnits = readCacheRows(File(dir, "businessunit.json"), BusinessUnitCacheType().type)
                sections = readCacheRows(File(dir, "section_db.json"), SectionCacheType().type)
            }
            showTphSyncDialog = show
        },
        showProfileDialog,
        { showProfileDialog = it },
        { (tphFcba, tphAfdeling) ->
            isSyncingTph.value = true
            // The flag is set before launching so the spinner and disabled button appear at once.
            // The dialog closes only after syncTphForAsistensi returns.
            scope.launch {
                syncTphForAsistensi(sessionStore, tphFcba, tphAfdeling, context, isSyncingTph)
                showTphSyncDialog = false
            }
        },
    )
}

/**
 * Sets the order and labels of the nine rows in the sync dialog. FULL and SESSION_SCOPE have no
 * row here and are started by separate buttons.
 */
private val syncTables = listOf(
    SyncController.SyncMode.BUSINESS_UNIT to "Business Unit",
    SyncController.SyncMode.USERS to "Users",
    SyncController.SyncMode.EMPLOYEE to "Karyawan",
    SyncController.SyncMode.TPH to "TPH",
    SyncController.SyncMode.VEHICLE to "Kendaraan",
    SyncController.SyncMode.SECTION to "Section",
    SyncController.SyncMode.FIELD to "Field",
    SyncController.SyncMode.BLOK to "Peta Blok",
    SyncController.SyncMode.JALAN to "Peta Jalan",
)

/**
 * Millis are formatted in the device's default time zone, with Locale.US for ASCII digits. Null
 * becomes "belum pernah".
 */
private fun formatSyncTime(at: Long?): String =
    at?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date(it)) } ?: "belum pernah"

/**
 * Stateless rendering of the home tab: the scaffold first, then dialogs each gated by its own
 * flag. Several of them can be visible at once, and dialogs composed later draw over earlier ones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreenContent(
    fullname: String,
    position: String,
    initials: String,
    profilePhoto: Bitmap?,
    todayText: String,
    greeting: String,
    lastLoginAt: Long?,
    fcba: String,
    afdeling: String,
    gangcode: String,
    idkaryawan: String,
    onChangePassword: (String, String, (Boolean, String) -> Unit) -> Unit,
    isSyncing: Boolean,
    showSyncDialog: Boolean,
    syncResult: String?,
    showTphSyncDialog: Boolean,
    businessUnits: List<Map<String, Any?>>,
    sections: List<Map<String, Any?>>?,
    isSyncingTph: Boolean,
    syncLoadingBlok: Boolean,
    syncLoadingJalan: Boolean,
    syncMode: SyncController.SyncMode,
    syncStep: Pair<String, String>?,
    attendanceCount: Int,
    panenStats: Pair<Int, Int>,
    muatCount: Int,
    spbCount: Int,
    level: String,
    showAttendance: Boolean,
    showPanen: Boolean,
    showTphSync: Boolean,
    showMuat: Boolean,
    showSpb: Boolean,
    showCekDoket: Boolean,
    canImportAttendance: Boolean,
    needsSync: Boolean,
    usersOk: Boolean?,
    employeeOk: Boolean?,
    tphOk: Boolean?,
    vehicleOk: Boolean?,
    sectionOk: Boolean?,
    fieldOk: Boolean?,
    usersAt: Long?,
    employeeAt: Long?,
    tphAt: Long?,
    vehicleAt: Long?,
    sectionAt: Long?,
    fieldAt: Long?,
    onOpenSettings: () -> Unit,
    onKehadiranClick: () -> Unit,
    onPanenClick: () -> Unit,
    onMuatClick: () -> Unit,
    onSpbClick: () -> Unit,
    onCekDoketClick: () -> Unit,
    onSync: (SyncController.SyncMode) -> Unit,
    onShowSyncDialog: (Boolean) -> Unit,
    onImportAttendance: () -> Unit,
    onShowTphSyncDialog: (Boolean) -> Unit,
    showProfileDialog: Boolean,
    onShowProfileDialog: (Boolean) -> Unit,
    onSyncTph: (Pair<String, String>) -> Unit,
) {
    // Used for the session-sync button. The same colour literal appears in Avatar, the TPH sync
    // button and success messages.
    val green = Color(0xFF26B36A)
    Scaffold(
        topBar = {
            TopAppBar(
                title = S.homeTitle,
                actions = { IconButton(onClick = onOpenSettings, content = S.settingsIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1B5E20))
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The whole card is the tap target that opens the profile dialog.
            Card(modifier = Modifier.fillMaxWidth().clickable { onShowProfileDialog(true) }) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(profilePhoto, initials, 56)
                    Spacer(Modifier.size(12.dp))
                    Column {
                        Text("$greeting,", fontSize = 13.sp, color = Color.Gray)
                        Text(fullname, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(position, fontSize = 13.sp)
                        // With a blank afdeling the text ends in "E01 ", and trim removes the
                        // trailing space, giving "todayText · E01". ifBlank turns a
                        // whitespace-only afdeling into an empty string.
                        Text("$todayText · $fcba ${afdeling.ifBlank { "" }}".trim(), fontSize = 12.sp, color = Color.Gray)
                    }
                }
            }

            // Each tile appears only when its flag is set. The panen tile reads the pair as first
            // = janjang and second = doket.
            if (showAttendance) HomeTile("Kehadiran Hari Ini", "$attendanceCount Orang", onKehadiranClick)
            if (showPanen) HomeTile("Hasil Panen Hari Ini", "${panenStats.first} Janjang / ${panenStats.second} Doket", onPanenClick)
            if (showMuat) HomeTile("Muat Hari Ini", "$muatCount Janjang", onMuatClick)
            if (showSpb) HomeTile("SPB Hari Ini", "$spbCount SPB", onSpbClick)
            if (showCekDoket) HomeTile("Cek Doket", "Peta status doket TPH", onCekDoketClick)

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Sinkronisasi Data Master", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // Disabled for the whole sync, so the table dialog cannot be reopened
                        // mid-run.
                        TextButton(onClick = { onShowSyncDialog(true) }, enabled = !isSyncing, content = S.syncButtonContent)
                    }
                    SyncStatusLine("Users", usersOk, usersAt)
                    SyncStatusLine("Karyawan", employeeOk, employeeAt)
                    SyncStatusLine("TPH", tphOk, tphAt)
                    SyncStatusLine("Kendaraan", vehicleOk, vehicleAt)
                    SyncStatusLine("Section", sectionOk, sectionAt)
                    SyncStatusLine("Field", fieldOk, fieldAt)
                    // Shown whenever any of the six status flags is false or still null.
                    if (needsSync) Text("Data master belum lengkap, lakukan sinkronisasi", color = Color(0xFFDC2626), fontSize = 12.sp)
                    // The main button syncs SESSION_SCOPE with the fcba and afdeling scope that
                    // HomeScreen computed.
                    Button(
                        onClick = { onSync(SyncController.SyncMode.SESSION_SCOPE) },
                        enabled = !isSyncing,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = green),
                        content = S.startSyncLabel
                    )
                    if (showTphSync) OutlinedButton(onClick = { onShowTphSyncDialog(true) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Opsi Sinkronisasi TPH")
                    }
                    if (canImportAttendance) OutlinedButton(onClick = onImportAttendance, modifier = Modifier.fillMaxWidth()) {
                        Text("Import Absensi (JSON)")
                    }
                }
            }
            Text("Level: $level", fontSize = 11.sp, color = Color.Gray)
        }
    }

    if (showSyncDialog) {
        AlertDialog(
            onDismissRequest = { onShowSyncDialog(false) },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Pilih Data Sync", modifier = Modifier.weight(1f))
                    IconButton(onClick = { onShowSyncDialog(false) }, content = S.syncDialogCloseIcon)
                }
            },
            text = {
                Column {
                    // BLOK and JALAN rows use their own loading flags. Other rows spin only when
                    // the running mode equals that row's mode. During a FULL sync no row matches
                    // by mode, but the Blok and Jalan flags can still show spinners.
                    syncTables.forEach { (mode, label) ->
                        val loading = (mode == SyncController.SyncMode.BLOK && syncLoadingBlok) ||
                            (mode == SyncController.SyncMode.JALAN && syncLoadingJalan) || (isSyncing && syncMode == mode)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, modifier = Modifier.weight(1f))
                            if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            // Every row is disabled while any sync runs, because onSync would
                            // ignore the tap anyway.
                            TextButton(onClick = { onSync(mode) }, enabled = !isSyncing, content = S.syncButtonContent)
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = { onSync(SyncController.SyncMode.FULL) }, enabled = !isSyncing, content = S.syncAllLabel)
            },
            dismissButton = { TextButton(onClick = { onShowSyncDialog(false) }, content = S.syncDialogCloseLabel) }
        )
    }

    // The empty onDismissRequest and the lack of buttons keep this dialog open until the step is
    // cleared. It is composed after the table dialog, so it covers that dialog while both are
    // open.
    if (isSyncing && syncStep != null) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text(syncStep.first) },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Spacer(Modifier.size(12.dp))
                    Text(syncStep.second)
                }
            },
            confirmButton = {}
        )
    }

    // Every close route calls onShowSyncDialog(false), which in HomeScreen hides the table dialog
    // and clears this result together.
    if (syncResult != null) {
        AlertDialog(
            onDismissRequest = { onShowSyncDialog(false) },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Hasil Sync", modifier = Modifier.weight(1f))
                    IconButton(onClick = { onShowSyncDialog(false) }, content = S.syncResultCloseIcon)
                }
            },
            text = { Text(syncResult, fontSize = 12.sp, modifier = Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { Button(onClick = { onShowSyncDialog(false) }, content = S.syncResultCloseLabel) }
        )
    }

    // A null sections list (the cache not yet read) is passed on as an empty list.
    if (showTphSyncDialog) TphScopeDialog(businessUnits, sections.orEmpty(), isSyncingTph, onShowTphSyncDialog, onSyncTph)

    if (showProfileDialog) {
        ProfileDialog(
            fullname, position, initials, profilePhoto, lastLoginAt, fcba, afdeling, gangcode, idkaryawan, level,
            onChangePassword
        ) { onShowProfileDialog(false) }
    }
}

/**
 * With a bitmap, the photo is cropped to fill the circle. Without one, a green circle shows the
 * initials, which may be empty.
 */
@Composable
private fun Avatar(photo: Bitmap?, initials: String, sizeDp: Int) {
    val modifier = Modifier.size(sizeDp.dp).clip(CircleShape)
    if (photo != null) {
        Image(photo.asImageBitmap(), contentDescription = "Foto Profil", modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(Color(0xFF26B36A)), contentAlignment = Alignment.Center) {
            Text(initials, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun HomeTile(title: String, value: String, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, fontSize = 13.sp, color = Color.Gray)
            Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun SyncStatusLine(label: String, ok: Boolean?, at: Long?) {
    val status = when (ok) {
        true -> "OK"
        false -> "Gagal"
        null -> "-"
    }
    Text("$label: $status (${formatSyncTime(at)})", fontSize = 12.sp, color = if (ok == false) Color(0xFFDC2626) else Color.Unspecified)
}

/**
 * The field is read-only and ignores edits, so the transparent Box drawn after it covers the whole
 * field and catches every tap to open the menu.
 */
@Composable
private fun PickerField(label: @Composable () -> Unit, icon: @Composable () -> Unit, value: String, onClick: () -> Unit) {
    Box {
        OutlinedTextField(
            value = value, onValueChange = {}, readOnly = true, label = label, trailingIcon = icon,
            placeholder = S.pickerPlaceholder, modifier = Modifier.fillMaxWidth()
        )
        Box(Modifier.matchParentSize().clickable(onClick = onClick))
    }
}

@Composable
private fun TphScopeDialog(
    businessUnits: List<Map<String, Any?>>,
    sections: List<Map<String, Any?>>,
    isSyncingTph: Boolean,
    onShowTphSyncDialog: (Boolean) -> Unit,
    onSyncTph: (Pair<String, String>) -> Unit
) {
    // Returns the first key whose value is non-blank after trimming, or an empty string. This lets
    // the cache use either lowercase or uppercase keys.
    fun Map<String, Any?>.text(vararg keys: String) = keys.firstNotNullOfOrNull { k -> this[k]?.toString()?.trim()?.takeIf { it.isNotBlank() } }.orEmpty()
    // Estates only when the cache tells the unit type; mills and workshops have no TPH.
    val estates = businessUnits.map { BusinessUnitItemHome(it.text("fccode", "FCCODE"), it.text("fcname", "FCNAME"), it.text("fctype", "FCTYPE")) }
        .filter { it.fcCode.isNotBlank() && (it.fcType.isBlank() || it.fcType.equals("E", true)) }
    // The selections live only while the dialog is in composition, so reopening it starts empty.
    var fcba by remember { mutableStateOf("") }
    var afdeling by remember { mutableStateOf("") }
    var fcbaExpanded by remember { mutableStateOf(false) }
    var afdExpanded by remember { mutableStateOf(false) }
    // Recomputed from the chosen estate on each recomposition, matching case-insensitively. The
    // code falls back to sectionname, and duplicates are removed in order of first appearance.
    // Before an estate is chosen, fcba is empty, so only sections whose fcba text is blank match.
    val afdelings = sections.filter { it.text("fcba", "FCBA").equals(fcba, true) }
        .map { it.text("fccode", "FCCODE", "sectionname") }.filter { it.isNotBlank() }.distinct()

    AlertDialog(
        onDismissRequest = { onShowTphSyncDialog(false) },
        title = S.tphSyncTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box {
                    PickerField(S.kebunPickerLabel, S.kebunPickerIcon, fcba) { fcbaExpanded = true }
                    DropdownMenu(expanded = fcbaExpanded, onDismissRequest = { fcbaExpanded = false }) {
                        // With no estates, one item is shown that only closes the menu.
                        if (estates.isEmpty()) DropdownMenuItem(text = S.noKebunItem, onClick = { fcbaExpanded = false })
                        // Picking an estate clears the afdeling, because the old choice may not
                        // belong to the new estate.
                        estates.forEach { unit ->
                            DropdownMenuItem(text = { Text("${unit.fcCode} - ${unit.fcName}") }, onClick = {
                                fcba = unit.fcCode
                                afdeling = ""
                                fcbaExpanded = false
                            })
                        }
                    }
                }
                Box {
                    PickerField(S.afdelingPickerLabel, S.afdelingPickerIcon, afdeling) { afdExpanded = true }
                    DropdownMenu(expanded = afdExpanded, onDismissRequest = { afdExpanded = false }) {
                        if (afdelings.isEmpty()) DropdownMenuItem(text = S.noAfdelingItem, onClick = { afdExpanded = false })
                        afdelings.forEach { code ->
                            DropdownMenuItem(text = { Text(code) }, onClick = {
                                afdeling = code
                                afdExpanded = false
                            })
                        }
                    }
                }
                // Shown while the TPH sync runs. The confirm button stays disabled until both
                // pickers are set and no sync is running.
                if (isSyncingTph) CircularProgressIndicator(modifier = Modifier.size(20.dp))
            }
        },
        confirmButton = {
            Button(
                onClick = { onSyncTph(fcba to afdeling) },
                enabled = fcba.isNotBlank() && afdeling.isNotBlank() && !isSyncingTph,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26B36A)),
                content = S.tphSyncLabel
            )
        },
        dismissButton = { TextButton(onClick = { onShowTphSyncDialog(false) }, content = S.tphSyncCancelLabel) }
    )
}

/**
 * Shows the user's details and a password-change form. Fields and message reset whenever the
 * dialog leaves composition.
 */
@Composable
private fun ProfileDialog(
    fullname: String,
    position: String,
    initials: String,
    photo: Bitmap?,
    lastLoginAt: Long?,
    fcba: String,
    afdeling: String,
    gangcode: String,
    idkaryawan: String,
    level: String,
    onChangePassword: (String, String, (Boolean, String) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Masks the input and asks for a password keyboard. All three fields share this setup.
    val passwordField: @Composable (String, (String) -> Unit, @Composable () -> Unit) -> Unit = { value, onChange, label ->
        OutlinedTextField(
            value = value, onValueChange = onChange, label = label, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = S.profileTitle,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(photo, initials, 48)
                    Spacer(Modifier.size(12.dp))
                    Column {
                        Text(fullname, fontWeight = FontWeight.Bold)
                        Text(position, fontSize = 12.sp)
                    }
                }
                // The employee id is labelled as NIK here.
                Text("Level: $level · NIK: $idkaryawan", fontSize = 12.sp)
                Text("Kebun: $fcba · Afdeling: $afdeling · Gang: $gangcode", fontSize = 12.sp)
                Text("Login terakhir: ${formatSyncTime(lastLoginAt)}", fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text("Ubah Password", fontWeight = FontWeight.Bold)
                passwordField(oldPassword, { oldPassword = it }, S.oldPasswordLabel)
                passwordField(newPassword, { newPassword = it }, S.newPasswordLabel)
                passwordField(confirmPassword, { confirmPassword = it }, S.confirmPasswordLabel)
                // The message is green on success and red on failure. It stays until the next
                // attempt.
                message?.let { (ok, text) -> Text(text, color = if (ok) Color(0xFF26B36A) else Color(0xFFDC2626), fontSize = 12.sp) }
                Button(
                    onClick = {
                        when {
                            // The blank check runs first, then the match check. A blank
                            // confirmation with a non-blank new password gives the mismatch
                            // message.
                            oldPassword.isBlank() || newPassword.isBlank() -> message = false to "Password tidak boleh kosong"
                            newPassword != confirmPassword -> message = false to "Konfirmasi password tidak sama"
                            else -> {
                                // saving disables the button until the callback runs. On success
                                // all three fields are cleared, and on failure they are kept so
                                // the user can retry.
                                saving = true
                                onChangePassword(oldPassword, newPassword) { ok, msg ->
                                    saving = false
                                    message = ok to msg
                                    if (ok) {
                                        oldPassword = ""
                                        newPassword = ""
                                        confirmPassword = ""
                                    }
                                }
                            }
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Simpan Password") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = S.profileCloseLabel) }
    )
}

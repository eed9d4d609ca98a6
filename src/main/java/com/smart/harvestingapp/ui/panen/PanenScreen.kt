/*
 * Shows a harvest (panen) list for one day and one scope, and keeps it in step with the local
 * store and the server. The composable owns every piece of state as MutableState and hands it to
 * top-level suspend functions that read and write it. panenScope turns the current filters and
 * session values into one scope. The load, sync and check paths share isLoading, isSyncing,
 * isChecking and list. On first composition the session values are read, a local reload is
 * awaited, and only then does the start-up sync run. A request id and a scope key drop or mark
 * results that no longer match the chosen scope.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.absensi.buildKemandoranForApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** The kebun picked in the filter, or the session's one when none is picked. */
internal fun resolveEffectivePanenFcba(selectedKebun: String, sessionFcba: String, level: String): String =
    selectedKebun.trim().ifBlank { sessionFcba.trim() }

/** yyyy-MM-dd of a stored tanggal, or null when it has none. */
internal fun extractYmd(tanggal: String?): String? =
    PanenLocalStore.normalizeTanggalYmd(tanggal, "").ifBlank { null }

/** "pn 01", "PN-01" and "PN01" compare equal. */
internal fun normalizeKemandoran(value: String): String =
    value.trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")

/**
 * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Locale.US
 * keeps the digits ASCII, and the device's default time zone decides the day.
 */
private fun panenYmd(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

/**
 * Clears the time fields in the default zone, so the result is local midnight of the given
 * instant's day. Both the "today" limit and the picked dates are compared at this midnight.
 */
private fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** The list's scope as the store reads it; key tells whether a shown list still belongs to it. */
private data class PanenScope(val date: String, val fcba: String, val afdeling: String, val kemandoran: String, val level: String) {
    /**
     * Fields are joined in a fixed order and blanks keep their slot. With no kemandoran picked the
     * key reads "date|FC|AFD||KRT", so it differs from the key of the same scope with a
     * kemandoran.
     */
    val key: String get() = listOf(date, fcba, afdeling, kemandoran, level).joinToString("|")
    /**
     * level is already trimmed and uppercased by panenScope, so these exact-match checks are
     * case-insensitive in effect.
     */
    val isKrtLike: Boolean get() = level == "KRT"
    val isAstLike: Boolean get() = level in listOf("AST", "MD1")
    /**
     * Same level set that panenScope uses to leave the afdeling blank for all afdelings.
     */
    val isMgr: Boolean get() = level in listOf("MGR", "KSI", "ADM")
}

/**
 * Reads each state's current value once, so the returned scope is a snapshot. A filter change
 * after the call does not alter it.
 */
private fun panenScope(
    startDate: MutableState<Long>, selectedKebun: MutableState<String>, sessionFcba: MutableState<String>,
    userLevel: MutableState<String>, selectedAfdeling: MutableState<String>, sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
): PanenScope {
    // Uppercasing lets a stored "krt" match the "KRT" checks here and in PanenScope.
    val level = userLevel.value.trim().uppercase(Locale.ROOT)
    // Managers and admins see every afdeling until one is picked; the other levels fall back to their own.
    val afdeling = selectedAfdeling.value.trim().ifBlank {
        // Example: with no afdeling picked, an MGR user gets "" (all afdelings) and a KRT user
        // gets their session afdeling.
        if (level in listOf("MGR", "KSI", "ADM")) "" else sessionAfdeling.value.trim()
    }
    // The kemandoran is only trimmed here; the form-insensitive comparison of normalizeKemandoran
    // is applied only where the filter list is built.
    return PanenScope(
        panenYmd(startDate.value), resolveEffectivePanenFcba(selectedKebun.value, sessionFcba.value, level),
        afdeling, selectedKemandoran.value.trim(), level
    )
}

/**
 * Reloads the list of the chosen date and scope from the local store. A reload triggered while a
 * sync or check runs waits for it (pendingBusyRefresh); a newer load makes an older one's result void.
 */
suspend fun panenScreenLoad(
    isLoading: MutableState<Boolean>,
    isReportLoaded: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    latestLoadRequestId: MutableState<Long>,
    visibleScopeKey: MutableState<String?>,
    isSyncing: MutableState<Boolean>,
    isChecking: MutableState<Boolean>,
    context: Context,
    list: MutableState<List<HarvestingDto>>,
    pendingBusyRefresh: MutableState<Boolean>,
    useTriggeredLocalReload: Boolean = false,
) {
    // Only reloads flagged as triggered are deferred. Direct calls, such as the one at the end of
    // panenScreenSync, load even while a sync or check runs.
    if (useTriggeredLocalReload && (isSyncing.value || isChecking.value)) {
        pendingBusyRefresh.value = true
        return
    }
    // The scope is taken before the first suspension point, so the request describes the filters
    // as they were when it started.
    val scope = panenScope(startDate, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, selectedKemandoran)
    // Each call claims a new id. Example: load A takes id 1, load B takes id 2, and when A
    // finishes the ids no longer match, so A discards its rows.
    val requestId = latestLoadRequestId.value + 1
    latestLoadRequestId.value = requestId
    // The report state belongs to the scope it was fetched for.
    if (visibleScopeKey.value != scope.key) isReportLoaded.value = false
    // This flag is shared by overlapping loads and is cleared only by the newest one, in the
    // finally block.
    isLoading.value = true
    try {
        // Runs before the read so the rows loaded next already reflect the cleanup for this scope.
        cleanupInvalidSyncedPanenAction(context, scope.date, scope.fcba, scope.afdeling, scope.kemandoran, scope.level)
        val rows = loadLocalPanenForScopeAction(scope.date, context, scope.fcba, scope.afdeling, scope.kemandoran, scope.level)
        // A return here still runs the finally block, and that block leaves isLoading set because
        // the newer load owns it.
        if (requestId != latestLoadRequestId.value) return
        // The list and the scope key are written together, so visibleScopeKey always names the
        // scope of the rows on screen.
        list.value = rows
        visibleScopeKey.value = scope.key
    } catch (e: Exception) {
        // On failure the previous list stays on screen and only the error text changes.
        error.value = "Gagal memuat data panen: ${e.message}"
    } finally {
        // Example: A (id 1) finishing after B (id 2) started leaves the spinner on until B ends.
        if (requestId == latestLoadRequestId.value) isLoading.value = false
    }
}

/** Afdelings of the local rows of the chosen kebun in the month of the chosen date. */
suspend fun loadAfdelingList(
    context: Context,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    afdelingList: MutableState<List<String>>,
) {
    // A blank result (no pick and no session kebun) disables the kebun filter below and lists
    // afdelings of every kebun.
    val fcba = resolveEffectivePanenFcba(selectedKebun.value, sessionFcba.value, userLevel.value)
    // "yyyy-MM-dd" cut to its first 7 characters gives the "yyyy-MM" month prefix that the stored
    // dates are matched against.
    val month = panenYmd(startDate.value).substring(0, 7)
    // Reads the whole local store and filters it in memory. Rows without a parsable date give ""
    // through extractYmd and never match the month.
    afdelingList.value = PanenLocalStore.loadLocalPanen(context)
        .filter { extractYmd(it.tanggal).orEmpty().startsWith(month) && (fcba.isBlank() || it.fcba.equals(fcba, true)) }
        .mapNotNull { it.afdeling?.trim()?.takeIf { a -> a.isNotBlank() } }
        .distinct().sorted()
}

/** Kemandorans of the local rows of the chosen kebun and afdeling in the month of the chosen date. */
suspend fun loadKemandoranList(
    context: Context,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    kemandoranList: MutableState<List<String>>,
) {
    // The kemandoran is not part of this filter, so a throwaway empty state is passed. The
    // afdeling still follows panenScope's fallback to the session afdeling for non-manager levels.
    val scope = panenScope(startDate, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, mutableStateOf(""))
    kemandoranList.value = PanenLocalStore.loadLocalPanen(context)
        .filter {
            // The same month prefix as loadAfdelingList. A blank kebun or afdeling in the scope
            // matches every row.
            extractYmd(it.tanggal).orEmpty().startsWith(scope.date.substring(0, 7)) &&
                (scope.fcba.isBlank() || it.fcba.equals(scope.fcba, true)) &&
                (scope.afdeling.isBlank() || it.afdeling.equals(scope.afdeling, true))
        }
        .mapNotNull { it.kemandoran?.trim()?.takeIf { k -> k.isNotBlank() && k != "-" } }
        .distinctBy { normalizeKemandoran(it) }.sorted()
}

/**
 * Pulls the chosen date from the server and reconciles it with the local rows (the store's
 * performFullSync, which first pushes pending rows), then reloads the list and the filter choices.
 * A sync started by hand (not onStart) ends with a message.
 */
suspend fun panenScreenSync(
    sessionStore: SessionStore,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    showPruneAlert: MutableState<Boolean>,
    error: MutableState<String?>,
    isSyncing: MutableState<Boolean>,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
    context: Context,
    api: ApiService,
    isLoading: MutableState<Boolean>,
    isReportLoaded: MutableState<Boolean>,
    latestLoadRequestId: MutableState<Long>,
    visibleScopeKey: MutableState<String?>,
    isChecking: MutableState<Boolean>,
    list: MutableState<List<HarvestingDto>>,
    pendingBusyRefresh: MutableState<Boolean>,
    afdelingList: MutableState<List<String>>,
    kemandoranList: MutableState<List<String>>,
    messageDialog: MutableState<Pair<String, String>?>,
    onStart: Boolean = false,
) {
    // A second sync request while one runs is dropped, not queued.
    if (isSyncing.value) return
    isSyncing.value = true
    error.value = null
    try {
        // The prune check runs on every sync. A true result only raises the alert flag and does
        // not stop the sync.
        if (prunePreviousMonthTask(context)) showPruneAlert.value = true
        val scope = panenScope(startDate, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, selectedKemandoran)
        // The gangcode is read fresh from the session store, not from the screen's cached copy.
        val gangcode = sessionStore.gangcodeFlow.first()?.trim().orEmpty()
        // Passes both the API form of the kemandoran (buildKemandoranForApi) and the raw value.
        // The KRP level alone turns on the strict-kemandoran flag.
        val rows = syncPanenTask(
            context, sessionStore, api, scope.date, scope.fcba, scope.afdeling,
            buildKemandoranForApi(scope.level, scope.kemandoran), scope.kemandoran,
            scope.isKrtLike, scope.isAstLike, scope.isMgr, gangcode, scope.level == "KRP", scope.level,
        )
        // Marks the report state as loaded only on success. A failed sync leaves whatever
        // panenScreenLoad decided for the scope.
        isReportLoaded.value = true
        // Example: a manual sync returning 12 rows shows "12 data panen untuk" followed by the
        // scope date. onStart syncs stay silent.
        if (!onStart) messageDialog.value = "Sinkronisasi selesai" to "${rows.size} data panen untuk ${scope.date}"
    } catch (e: Exception) {
        error.value = "Sinkronisasi gagal: ${e.message}"
    } finally {
        isSyncing.value = false
    }
    // Any deferred reload request is covered by the direct reload below, so it is cleared first.
    // This code runs after the try block even when the sync failed.
    pendingBusyRefresh.value = false
    panenScreenLoad(
        isLoading, isReportLoaded, error, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling,
        selectedKemandoran, startDate, endDate, latestLoadRequestId, visibleScopeKey, isSyncing, isChecking,
        context, list, pendingBusyRefresh,
    )
    // The filter choices are rebuilt after the list, because the sync may have added afdelings or
    // kemandorans for this month.
    loadAfdelingList(context, selectedKebun, sessionFcba, userLevel, startDate, endDate, afdelingList)
    loadKemandoranList(context, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, startDate, endDate, kemandoranList)
}

/**
 * Compares the local rows of the chosen date and scope with the server's panen list and hasil-panen
 * report, and shows the result in the Cek Panen dialog.
 */
suspend fun panenScreenCekPanen(
    context: Context,
    sessionStore: SessionStore,
    startDate: MutableState<Long>,
    showPruneAlert: MutableState<Boolean>,
    cekPanenDialogState: MutableState<CekPanenDialogData?>,
    error: MutableState<String?>,
    checkPanenConfirmDialog: MutableState<CekPanenDialogData?>,
    isChecking: MutableState<Boolean>,
    selectedKebun: MutableState<String>,
    sessionFcba: MutableState<String>,
    userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    selectedKemandoran: MutableState<String>,
    isSyncing: MutableState<Boolean>,
    api: ApiService,
) {
    // The confirm dialog is closed first, so it disappears even when the busy guard below returns
    // early.
    checkPanenConfirmDialog.value = null
    if (isChecking.value || isSyncing.value) return
    // While this flag is set, triggered reloads in panenScreenLoad are deferred and a second check
    // is refused.
    isChecking.value = true
    try {
        if (prunePreviousMonthTask(context)) showPruneAlert.value = true
        // The scope is read once and drives both the local read and the server query, so both
        // sides cover the same date and filters.
        val scope = panenScope(startDate, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, selectedKemandoran)
        val local = loadLocalPanenForScopeAction(scope.date, context, scope.fcba, scope.afdeling, scope.kemandoran, scope.level)
        val gangcode = sessionStore.gangcodeFlow.first()?.trim().orEmpty()
        // The afdeling is sent under both "section" and "afdeling". cekPanenResult removes both
        // when they are blank.
        val combo = mapOf(
            "tanggal" to scope.date, "fcba" to scope.fcba, "section" to scope.afdeling,
            "afdeling" to scope.afdeling, "kemandoran" to scope.kemandoran
        )
        val reportRows = ArrayList<Map<String, Any?>>()
        val serverRows = ArrayList<HarvestingDto>()
        // The child async calls in cekPanenResult belong to this scope, so this line waits for all
        // of them. A failure in one cancels the others and reaches the catch below.
        coroutineScope {
            // A single combo is queried with at most 4 calls in flight. The last flag of the AST
            // pair also carries the manager levels, and kodeKaryawan is passed empty.
            cekPanenResult(
                arrayListOf(combo), reportRows, serverRows, scope.isKrtLike, scope.isAstLike || scope.isMgr,
                Semaphore(4), api, "", gangcode, scope.kemandoran, scope.level == "KRP"
            )
        }
        val result = compareCekPanen(local, serverRows, reportRows)
        // Any pending, missing or server-only row makes the subtitle switch from the match message
        // to the breakdown of counts.
        val problems = result.missingSyncedCount + result.pendingLocalCount + result.serverOnlyKeysSize
        cekPanenDialogState.value = CekPanenDialogData(
            title = "Cek Panen ${scope.date}",
            subtitle = if (problems == 0) "Data lokal (${local.size}) cocok dengan server" else
                "Lokal ${local.size} · Server ${serverRows.size} · Belum terkirim ${result.pendingLocalCount} · " +
                    "Tidak ada di server ${result.missingSyncedCount} · Hanya di server ${result.serverOnlyKeysSize}",
            rows = result.problemRows
        )
    } catch (e: Exception) {
        error.value = "Cek panen gagal: ${e.message}"
    } finally {
        // The flag is cleared on every path. A triggered reload deferred during the check is not
        // started here.
        isChecking.value = false
    }
}

/** Rows that are pending locally, uploaded but missing on the server, or only on the server. */
private fun compareCekPanen(
    local: List<HarvestingDto>,
    server: List<HarvestingDto>,
    report: List<Map<String, Any?>>,
): CekPanenResultData {
    // A document counts as on the server if it appears in either the panen list or the hasil-panen
    // report, after normalisation.
    val serverDocs = server.map { PanenLocalStore.normalizeDoc(it.nodokumen) }.toSet() +
        report.mapNotNull { PanenLocalStore.extractNodokumenOrIdInStore(it) }
    val localDocs = local.map { PanenLocalStore.normalizeDoc(it.nodokumen) }.toSet()
    // Pending rows are reported whatever the server holds, and they are kept out of the missing
    // set below, so no row is counted twice.
    val pending = local.filter { PanenLocalStore.isLocalPanenPending(it) }
    val missing = local.filter { !PanenLocalStore.isLocalPanenPending(it) && PanenLocalStore.normalizeDoc(it.nodokumen) !in serverDocs }
    // Server-only rows are checked against local documents only from the server list, not the
    // report. distinctBy keeps one row for each normalised document.
    val serverOnly = server.filter { PanenLocalStore.normalizeDoc(it.nodokumen) !in localDocs }
        .distinctBy { PanenLocalStore.normalizeDoc(it.nodokumen) }
    fun row(d: HarvestingDto, onLocal: Boolean, onServer: Boolean) = CekPanenRow(
        d.id?.toString().orEmpty(), d.nodokumen.orEmpty(), d.kode_karyawan.orEmpty(), d.nama_karyawan.orEmpty(),
        d.tph.orEmpty(), onLocal, onServer
    )
    // Example: local A(pending), B(synced), C(synced), server list C, D, D, and B in the report.
    // This gives pending 1, missing 0 and server-only 1, with problem rows A and D.
    return CekPanenResultData(
        missingSyncedCount = missing.size,
        pendingLocalCount = pending.size,
        serverOnlyKeysSize = serverOnly.size,
        problemRows = pending.map { row(it, true, false) } + missing.map { row(it, true, false) } +
            serverOnly.map { row(it, false, true) }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PanenScreen(
    sessionStore: SessionStore,
    api: ApiService,
    onBack: () -> Unit,
    onOpenPetaTph: () -> Unit,
) {
    // Values looked up once per composition and captured by the launched coroutines and callbacks
    // below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered, so the date limit stays at the day the screen was first composed, even if it
    // stays open past midnight.
    val today = remember { startOfDay(System.currentTimeMillis()) }

    val startDate = remember { mutableStateOf(today) }
    // Every date change below sets endDate equal to startDate, so the two always name the same
    // day.
    val endDate = remember { mutableStateOf(today) }
    // Gates the filter-driven effects until the session values are loaded, so no load runs with an
    // empty level or kebun.
    val isInitialized = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val isSyncing = remember { mutableStateOf(false) }
    val isChecking = remember { mutableStateOf(false) }
    val isReportLoaded = remember { mutableStateOf(false) }
    // Set when a triggered reload arrives during a sync or check; the sync clears it before its
    // own reload.
    val pendingBusyRefresh = remember { mutableStateOf(false) }
    val showPruneAlert = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val selectedKebun = remember { mutableStateOf("") }
    val sessionFcba = remember { mutableStateOf("") }
    val userLevel = remember { mutableStateOf("") }
    val selectedAfdeling = remember { mutableStateOf("") }
    val sessionAfdeling = remember { mutableStateOf("") }
    val selectedKemandoran = remember { mutableStateOf("") }
    // Shared counter behind the stale-load check in panenScreenLoad.
    val latestLoadRequestId = remember { mutableStateOf(0L) }
    val visibleScopeKey = remember { mutableStateOf<String?>(null) }
    val list = remember { mutableStateOf<List<HarvestingDto>>(emptyList()) }
    val afdelingList = remember { mutableStateOf<List<String>>(emptyList()) }
    val kemandoranList = remember { mutableStateOf<List<String>>(emptyList()) }
    val messageDialog = remember { mutableStateOf<Pair<String, String>?>(null) }
    val cekPanenDialogState = remember { mutableStateOf<CekPanenDialogData?>(null) }
    // Reuses CekPanenDialogData for the confirmation, with only the title and subtitle given.
    val checkPanenConfirmDialog = remember { mutableStateOf<CekPanenDialogData?>(null) }
    val currentIdKaryawan = remember { mutableStateOf("") }
    val keraniName = remember { mutableStateOf("") }
    val gangcode = remember { mutableStateOf("") }
    // The status chips keep this locally; it only reaches PanenContent and does not change the
    // scope or the stored rows.
    var selectedStatus by remember { mutableStateOf("Semua") }
    var showFilter by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showForm by remember { mutableStateOf(false) }
    var openedDoket by remember { mutableStateOf<HarvestingDto?>(null) }

    // Returns the Job so that the start-up effect can join it before syncing.
    fun reload() = scope.launch {
        panenScreenLoad(
            isLoading, isReportLoaded, error, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling,
            selectedKemandoran, startDate, endDate, latestLoadRequestId, visibleScopeKey, isSyncing, isChecking,
            context, list, pendingBusyRefresh,
        )
    }

    fun syncNow() = scope.launch {
        panenSyncTask(
            sessionStore, startDate, endDate, showPruneAlert, error, isSyncing, selectedKebun, sessionFcba, userLevel,
            selectedAfdeling, sessionAfdeling, selectedKemandoran, context, api, isLoading, isReportLoaded,
            latestLoadRequestId, visibleScopeKey, isChecking, list, pendingBusyRefresh, afdelingList, kemandoranList,
            messageDialog,
        )
    }

    // The session values must be in place before isInitialized turns true, because every filter
    // effect and scope read depends on them.
    LaunchedEffect(Unit) {
        sessionFcba.value = sessionStore.fcbaFlow.first()?.trim().orEmpty()
        sessionAfdeling.value = sessionStore.afdelingFlow.first()?.trim().orEmpty()
        userLevel.value = sessionStore.levelFlow.first()?.trim().orEmpty()
        gangcode.value = sessionStore.gangcodeFlow.first()?.trim().orEmpty()
        currentIdKaryawan.value = sessionStore.idkaryawanFlow.first()?.trim().orEmpty()
        keraniName.value = sessionStore.fullnameFlow.first()?.trim().orEmpty()
        // Harvest clerks and foremen start on their own kemandoran; the other levels on all of them.
        if (userLevel.value.uppercase(Locale.ROOT) !in listOf("KRT", "AST", "MD1", "MGR", "KSI", "ADM")) {
            selectedKemandoran.value = gangcode.value
        }
        // Flipping this restarts the effect keyed on it below. If selectedKemandoran changed
        // above, the reload effect also relaunches, and any duplicate load is voided by the
        // request id.
        isInitialized.value = true
        // The local list is shown before the start-up sync begins, and the sync's own reload then
        // replaces it.
        reload().join()
        syncPanenOnStart(
            sessionStore, startDate, endDate, showPruneAlert, error, isSyncing, selectedKebun, sessionFcba, userLevel,
            selectedAfdeling, sessionAfdeling, selectedKemandoran, context, api, isLoading, isReportLoaded,
            latestLoadRequestId, visibleScopeKey, isChecking, list, pendingBusyRefresh, afdelingList, kemandoranList,
            messageDialog,
        )
    }

    // Back on screen (e.g. after the form or detail), the list is read again from the store.
    DisposableEffect(lifecycleOwner) {
        // Runs on every resume, including the first one after composition; observerInitialLoad
        // receives isInitialized for that case.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                observerInitialLoad(
                    isInitialized, isLoading, isReportLoaded, error, selectedKebun, sessionFcba, userLevel,
                    selectedAfdeling, sessionAfdeling, selectedKemandoran, startDate, endDate, latestLoadRequestId,
                    visibleScopeKey, isSyncing, isChecking, context, list, pendingBusyRefresh,
                )
            }
        }
        // The lambda of DisposableEffect must end with its dispose result, which PanenOnDispose
        // supplies here.
        lifecycleOwner.lifecycle.addObserver(observer)
        PanenOnDispose(lifecycleOwner, observer)
    }

    // Keyed on isInitialized as well as the kebun and date, so the lists are built once
    // initialisation completes and again on each change.
    LaunchedEffect(isInitialized.value, selectedKebun.value, startDate.value) {
        loadAfdelingAndKemandoran(
            isInitialized, context, selectedKebun, sessionFcba, userLevel, startDate, endDate, afdelingList,
            selectedAfdeling, sessionAfdeling, kemandoranList,
        )
    }
    // Only the kemandoran choices depend on the afdeling, so the afdeling list is not reloaded
    // here.
    LaunchedEffect(selectedAfdeling.value) {
        loadKemandoranWhenInitialized(
            isInitialized, context, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling,
            startDate, endDate, kemandoranList,
        )
    }
    // The scope inputs that panenScope reads, apart from the session values. Before initialisation
    // the effect does nothing.
    LaunchedEffect(startDate.value, selectedKebun.value, selectedAfdeling.value, selectedKemandoran.value) {
        if (isInitialized.value) reload()
    }

    // The import picker accepts JSON, plain text or any type.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // Main: the import ends with a toast.
        if (uri != null) scope.launch(Dispatchers.Main) {
            importPanenFile(
                context, uri, isLoading, isReportLoaded, error, selectedKebun, sessionFcba, userLevel,
                selectedAfdeling, sessionAfdeling, selectedKemandoran, startDate, endDate, latestLoadRequestId,
                visibleScopeKey, isSyncing, isChecking, list, pendingBusyRefresh, afdelingList, kemandoranList,
            )
        }
    }

    // The form replaces the whole screen. The return skips the scaffold and every dialog below
    // until the form's callback closes it and reloads.
    if (showForm) {
        DoketPanenFormContent(
            "", "", sessionFcba.value, sessionAfdeling.value, gangcode.value, userLevel.value,
            keraniName.value, currentIdKaryawan.value,
        ) {
            showForm = false
            reload()
        }
        return
    }
    // Same takeover as the form: the detail screen is shown alone, and leaving it clears the
    // selection and reads the list again.
    openedDoket?.let { doket ->
        DoketPanenDetailScreen(
            harvest = doket,
            api = api,
            onBack = {
                openedDoket = null
                reload()
            }
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Hasil Panen") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                },
                actions = {
                    IconButton(onClick = { syncNow() }, enabled = !isSyncing.value) {
                        // The button is disabled during a sync, matching the early return in
                        // panenScreenSync.
                        Icon(Icons.Default.Sync, contentDescription = "Sinkronkan")
                    }
                    IconButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) }) {
                        Icon(Icons.Default.FileOpen, contentDescription = "Import JSON")
                    }
                    IconButton(onClick = onOpenPetaTph) { Icon(Icons.Default.Map, contentDescription = "Peta TPH") }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showForm = true },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text("Doket Baru") }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Scrolls sideways so all five status chips fit on narrow screens.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                listOf("Semua", "Selesai", "Selisih", "Draft", "Belum Diangkut").forEach { status ->
                    FilterChip(
                        selected = selectedStatus == status,
                        onClick = { selectedStatus = status },
                        label = { Text(status) }
                    )
                }
            }
            // The scope filter opens in place above the list.
            if (showFilter) {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = selectedKebun.value,
                        onValueChange = { selectedKebun.value = it },
                        label = { Text("Kebun") },
                        placeholder = { Text(sessionFcba.value) },
                        singleLine = true
                    )
                    Text("Afdeling")
                    // The leading "" entry is the "Semua" chip, which clears the afdeling filter
                    // back to the panenScope fallback.
                    ChoiceRow(listOf("") + afdelingList.value, selectedAfdeling.value) { selectedAfdeling.value = it }
                    Text("Kemandoran")
                    // Picking a chip changes selectedKemandoran, which restarts the reload effect
                    // keyed on it.
                    ChoiceRow(listOf("") + kemandoranList.value, selectedKemandoran.value) { selectedKemandoran.value = it }
                    TextButton(onClick = { showFilter = false }) { Text("Tutup") }
                }
            }
            // The Indonesian day and month names are formatted again only when the date changes.
            val dateLabel = remember(startDate.value) {
                SimpleDateFormat("EEEE, dd MMM yyyy", Locale.forLanguageTag("id-ID")).format(Date(startDate.value))
            }
            // Recomputed on each recomposition, so the labels and the confirm text follow the
            // current filters.
            val scopeNow = panenScope(startDate, selectedKebun, sessionFcba, userLevel, selectedAfdeling, sessionAfdeling, selectedKemandoran)
            // The day arrows step 86,400,000 ms and keep endDate in line. "Next" is offered only
            // while the date is before today.
            PanenContent(
                isLoading = isLoading.value,
                error = error.value,
                list = list.value,
                isReportLoaded = isReportLoaded.value,
                syncedDocs = list.value.filterNot { PanenLocalStore.isLocalPanenPending(it) }
                    .mapNotNull { it.nodokumen?.trim() }.toSet(),
                currentIdKaryawan = currentIdKaryawan.value,
                onCheckPanen = {
                    checkPanenConfirmDialog.value = CekPanenDialogData(
                        "Cek Panen", "Bandingkan data lokal ${scopeNow.date} dengan data server?"
                    )
                },
                dateLabel = dateLabel,
                scopeLabel = listOf(scopeNow.fcba, scopeNow.afdeling, scopeNow.kemandoran).filter { it.isNotBlank() }
                    .joinToString(" | "),
                onDateClick = { showDatePicker = true },
                onPrevDate = { startDate.value -= 86_400_000L; endDate.value = startDate.value },
                onNextDate = { startDate.value += 86_400_000L; endDate.value = startDate.value },
                canGoNextDate = startDate.value < today,
                selectedStatus = selectedStatus,
                onRowClick = { openedDoket = it },
                currentLevel = userLevel.value,
                isSyncing = isSyncing.value,
                onOpenFilter = { showFilter = true }
            )
        }
    }

    if (showDatePicker) {
        // The picker opens on the current list date.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = startDate.value)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { picked ->
                        // The picker answers in UTC midnight; the list works on local days, never after today.
                        val utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { timeInMillis = picked }
                        val local = Calendar.getInstance().apply {
                            // clear() resets every field before the UTC day is set, so the result
                            // is local midnight. Example: in UTC−5 the picker's UTC midnight of
                            // day N is 19:00 of day N−1 locally, but reading the fields in UTC
                            // keeps day N.
                            clear(); set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
                        }.timeInMillis
                        // A future pick is clamped to today, which keeps canGoNextDate and the
                        // date limit consistent.
                        startDate.value = minOf(local, today)
                        endDate.value = startDate.value
                    }
                    showDatePicker = false
                }) { Text("Pilih") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Batal") } }
        ) { DatePicker(state = pickerState) }
    }

    // The Cek button does not close this dialog itself; checkPanenConfirmDialog is handed to
    // panenCekPanenTask along with the rest of the state.
    checkPanenConfirmDialog.value?.let { confirm ->
        AlertDialog(
            onDismissRequest = { checkPanenConfirmDialog.value = null },
            title = { Text(confirm.title) },
            text = { Text(confirm.subtitle) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        panenCekPanenTask(
                            context, sessionStore, startDate, showPruneAlert, cekPanenDialogState, error,
                            checkPanenConfirmDialog, isChecking, selectedKebun, sessionFcba, userLevel,
                            selectedAfdeling, sessionAfdeling, selectedKemandoran, isSyncing, api,
                        )
                    }
                }) { Text("Cek") }
            },
            dismissButton = { TextButton(onClick = { checkPanenConfirmDialog.value = null }) { Text("Batal") } }
        )
    }

    cekPanenDialogState.value?.let { result ->
        AlertDialog(
            onDismissRequest = { cekPanenDialogState.value = null },
            title = { Text(result.title) },
            text = {
                Column {
                    Text(result.subtitle)
                    // The height is capped at 320 dp, so a long problem list scrolls inside the
                    // dialog instead of growing it.
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(result.rows) { row ->
                            HorizontalDivider()
                            // Falls back to the nik when the name is blank.
                            Text("${row.nodokumen} · ${row.nama.ifBlank { row.nik }} · TPH ${row.tph}")
                            Text(
                                "Lokal: ${if (row.local) "ada" else "tidak ada"} · Server: ${if (row.server) "ada" else "tidak ada"}"
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { cekPanenDialogState.value = null }) { Text("Tutup") } }
        )
    }

    // Raised by the prune step of a sync or check; it only informs and changes nothing.
    if (showPruneAlert.value) {
        AlertDialog(
            onDismissRequest = { showPruneAlert.value = false },
            title = { Text("Data bulan lalu dibersihkan") },
            text = { Text("Mulai tanggal 6, data panen bulan lalu yang sudah terkirim dihapus dari perangkat.") },
            confirmButton = { TextButton(onClick = { showPruneAlert.value = false }) { Text("OK") } }
        )
    }

    // Destructures the title and body pair set by panenScreenSync.
    messageDialog.value?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { messageDialog.value = null },
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { messageDialog.value = null }) { Text("OK") } }
        )
    }
}

/** One chip a value; the blank value reads "Semua". */
@Composable
private fun ChoiceRow(values: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Scrolls sideways like the status row.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // distinct drops repeated values, such as a second blank entry, so no two chips share a
        // value.
        values.distinct().forEach { v ->
            FilterChip(selected = selected == v, onClick = { onSelect(v) }, label = { Text(v.ifBlank { "Semua" }) })
        }
    }
}

/**
 * Private to this file; the counts are stored separately, not derived from problemRows.
 */
private data class CekPanenResultData(
    val missingSyncedCount: Int,
    val pendingLocalCount: Int,
    val serverOnlyKeysSize: Int,
    val problemRows: List<CekPanenRow>
)

/**
 * Declared on CoroutineScope so the async children join the caller's scope. The result holds the
 * merged report rows and server rows in the two lists passed in.
 */
private suspend fun kotlinx.coroutines.CoroutineScope.cekPanenResult(
    queryCombos: ArrayList<Map<String, String>>,
    reportMerged: ArrayList<Map<String, Any?>>,
    serverListMerged: ArrayList<HarvestingDto>,
    isKrtLike: Boolean,
    isAstLike: Boolean,
    semaphore: Semaphore,
    api: ApiService,
    kodeKaryawan: String,
    kemandoranRaw: String,
    kemandoran: String,
    strictKemandoranOnly: Boolean
): Boolean {
    // Both task lists are started before any await, so report and panen calls run concurrently,
    // limited by the shared semaphore.
    val reportTasks = queryCombos.map { combo ->
        async {
            // Works on a copy so the untouched combo can still be passed for comparison.
            val row = LinkedHashMap<String, String>(combo)
            // Here isAstLike also carries the manager levels, so the report is queried by afdeling
            // for all those levels.
            if (isKrtLike || isAstLike) {
                row.remove("kemandoran")
            }
            // A blank afdeling (all afdelings) is removed from the map instead of kept as an empty
            // entry.
            if (row["section"].isNullOrBlank()) {
                row.remove("section")
            }
            if (row["afdeling"].isNullOrBlank()) {
                row.remove("afdeling")
            }
            fetchHasilPanenReport(
                semaphore = semaphore,
                service = api,
                cleanCombo = row
            )
        }
    }

    /**
     * These tasks start before any await, so they run alongside the report tasks under the same
     * semaphore.
     */
    val panenTasks = queryCombos.map { combo ->
        async {
            val row = LinkedHashMap<String, String>(combo)
            // Panen queries always drop kemandoran; the original combo still carries it for
            // comparison.
            row.remove("kemandoran")
            if (row["section"].isNullOrBlank()) {
                row.remove("section")
            }
            if (row["afdeling"].isNullOrBlank()) {
                row.remove("afdeling")
            }
            fetchPanenTasks(
                semaphore = semaphore,
                service = api,
                baseParamsForFetch = row,
                kodeKaryawan = kodeKaryawan,
                isKrtLike = isKrtLike,
                isAstLike = isAstLike,
                combo = combo,
                kemandoranRaw = kemandoranRaw,
                kemandoran = kemandoran,
                strictKemandoranOnly = strictKemandoranOnly
            )
        }
    }

    /**
     * The report results are awaited first, but both task sets are already running; awaitAll
     * rethrows the first failure.
     */
    reportMerged.addAll(reportTasks.awaitAll().flatten())
    // Returns true only if at least one server row was added; empty queryCombos or all-empty
    // results give false.
    return serverListMerged.addAll(panenTasks.awaitAll().flatten())
}

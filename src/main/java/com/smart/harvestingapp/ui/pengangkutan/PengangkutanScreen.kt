/*
 * Shows the Muat list of transports for a chosen day, kebun and afdeling, and lets the user sync,
 * export, resume drafts or start a new transport. The screen keeps its state in remembered
 * MutableState holders and passes them into top-level suspend functions, which write their results
 * back into them. reload runs pengangkutanLoad and then refreshes the draft numbers; it is
 * triggered on each resume and by each change of day, kebun or afdeling. load and sync both expand
 * the start and end dates into yyyy-MM-dd day strings with daysOf and join the per-day results in
 * date order. The dropdown options come from cached JSON files under sync_cache, and a missing or
 * unreadable file gives an empty list.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.pengangkutan.components.FormDropdownField
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Milliseconds in one day (24 × 60 × 60 × 1000); daysOf and the day arrows step by exact multiples
 * of it.
 */
private const val DAY_MS = 86_400_000L

/**
 * Private to this file, so other files cannot construct or read it.
 */
private data class BusinessUnitItemPeng(
    val fcCode: String,
    val fcName: String,
    val fcType: String
)

/**
 * A null millis formats the current moment. SimpleDateFormat uses the device's default time zone,
 * and Locale.US keeps the digits ASCII.
 */
private fun ymdOf(millis: Long?): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis ?: System.currentTimeMillis()))

/** The days from startDate to endDate (just startDate when no end is set), as yyyy-MM-dd. */
private fun daysOf(startDate: Long?, endDate: Long?): List<String> {
    val start = startDate ?: System.currentTimeMillis()
    /**
     * An end before the start collapses to the start, so the range never runs backwards and always
     * has at least one day.
     */
    val end = maxOf(start, endDate ?: start)
    /**
     * Integer division drops a partial day and each date keeps the start's time of day. For
     * example, an end 2.5 days after the start gives 0..2, which is three dates.
     */
    return (0..((end - start) / DAY_MS)).map { ymdOf(start + it * DAY_MS) }
}

/**
 * Shows the local transports of the chosen days, kebun and afdeling; a null kebun/afdeling is
 * first filled from the session.
 */
suspend fun load(
    sessionStore: SessionStore,
    context: Context,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedKebun: MutableState<String?>,
    selectedAfdeling: MutableState<String?>,
    startDate: MutableState<Long?>,
    endDate: MutableState<Long?>,
    list: MutableState<List<PengangkutanDto>>,
    api: ApiService,
    showLoading: Boolean
) {
    // The flag is raised only when asked, but the finally block always clears it.
    if (showLoading) isLoading.value = true
    try {
        // Only a null value is filled. A session with no value stores "", so later calls keep ""
        // and do not read the session again.
        if (selectedKebun.value == null) selectedKebun.value = sessionStore.fcbaFlow.first()?.trim().orEmpty()
        if (selectedAfdeling.value == null) selectedAfdeling.value = sessionStore.afdelingFlow.first()?.trim().orEmpty()
        val days = daysOf(startDate.value, endDate.value)
        // Days are loaded one after another and concatenated in date order.
        list.value = days.flatMap {
            PengangkutanLocalStore.loadLocalForScope(context, it, selectedKebun.value.orEmpty(), selectedAfdeling.value.orEmpty(), null)
        }
        // An earlier error is cleared only after a full successful load.
        error.value = null
    } catch (e: Exception) {
        // Falls back to toString when the exception carries no message.
        error.value = e.message ?: e.toString()
    } finally {
        isLoading.value = false
    }
}

/**
 * Sends pending local transports, pulls the chosen days from the server and merges them, then
 * shows the result. The SPB screen also passes its counters, which are recounted here.
 */
suspend fun sync(
    sessionStore: SessionStore,
    context: Context,
    api: ApiService,
    error: MutableState<String?>,
    isSyncing: MutableState<Boolean>,
    selectedKebun: MutableState<String?>,
    selectedAfdeling: MutableState<String?>,
    startDate: MutableState<Long?>,
    endDate: MutableState<Long?>,
    list: MutableState<List<PengangkutanDto>>,
    messageDialog: MutableState<Pair<String, String>?>,
    totalSpb: MutableIntState? = null,
    pendingSpb: MutableIntState? = null,
    selesaiSpb: MutableIntState? = null,
    localPendingCount: MutableIntState? = null
) {
    isSyncing.value = true
    try {
        // Unlike load, this session fallback is not written back into selectedKebun or
        // selectedAfdeling, so they stay null.
        val kebun = selectedKebun.value ?: sessionStore.fcbaFlow.first()?.trim().orEmpty()
        val afd = selectedAfdeling.value ?: sessionStore.afdelingFlow.first()?.trim().orEmpty()
        val kerani = sessionStore.idkaryawanFlow.first()?.trim().orEmpty()
        // Days sync one at a time. If any day throws, the remaining days are skipped and list
        // keeps its old value, because it is assigned only after every day returns.
        list.value = daysOf(startDate.value, endDate.value).flatMap {
            PengangkutanLocalStore.performFullSync(context, sessionStore, api, it, kebun, afd, kerani)
        }
        // Callers that pass no counters leave them null, and countSpb skips each null holder.
        countSpb(context, list.value, totalSpb, pendingSpb, selesaiSpb, localPendingCount)
        error.value = null
        // The count is of rows, not of distinct transport numbers.
        messageDialog.value = "Sinkronisasi Berhasil" to "${list.value.size} data pengangkutan tersinkron."
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
        messageDialog.value = "Sinkronisasi Gagal" to (e.message ?: e.toString())
    } finally {
        isSyncing.value = false
    }
}

/** Transports (by number) in the list, with and without SPB, and local rows not yet uploaded. */
internal suspend fun countSpb(
    context: Context,
    list: List<PengangkutanDto>,
    totalSpb: MutableIntState?,
    pendingSpb: MutableIntState?,
    selesaiSpb: MutableIntState?,
    localPendingCount: MutableIntState?
) {
    // Null and blank transport numbers all fall into the single "" group.
    val groups = list.groupBy { it.nopengangkutan.orEmpty() }.values
    totalSpb?.intValue = groups.size
    // A transport counts as done only if every one of its rows has an SPB number. For example,
    // rows A(spb), A(no spb), B(spb) give total 2, selesai 1 and pending 1.
    selesaiSpb?.intValue = groups.count { g -> g.all { !it.nospb.isNullOrBlank() } }
    // When selesaiSpb is null, pending equals the total.
    pendingSpb?.intValue = groups.size - (selesaiSpb?.intValue ?: 0)
    // Reads every local row, not just those in the list, so this count can include other days and
    // scopes.
    localPendingCount?.intValue = PengangkutanLocalStore.loadLocal(context).count { PengangkutanLocalStore.isLocalPending(it) }
}

/**
 * A missing file makes readText throw, and runCatching turns that, or a parse failure, into an
 * empty list. Absent keys become "".
 */
private suspend fun loadKebunOptions(context: Context): List<BusinessUnitItemPeng> = withContext(Dispatchers.IO) {
    runCatching {
        val f = File(File(context.filesDir, "sync_cache"), "businessunit.json")
        val rows: List<Map<String, Any>> = Gson().fromJson(f.readText(), PengangkutanBusinessUnitCacheType().type) ?: emptyList()
        rows.map { BusinessUnitItemPeng(it["fccode"]?.toString().orEmpty(), it["fcname"]?.toString().orEmpty(), it["fctype"]?.toString().orEmpty()) }
    }.getOrDefault(emptyList())
}

private suspend fun loadAfdelingOptions(context: Context): List<SectionItemPeng> = withContext(Dispatchers.IO) {
    runCatching {
        val f = File(File(context.filesDir, "sync_cache"), "section_db.json")
        val rows: List<Map<String, Any>> = Gson().fromJson(f.readText(), BusinessUnitCacheTypeToken().type) ?: emptyList()
        // fcba stays nullable; a row without it matches no chosen kebun in the afdeling filter
        // below.
        rows.map { SectionItemPeng(it["fccode"]?.toString().orEmpty(), it["fcname"]?.toString().orEmpty(), it["fcba"]?.toString()) }
    }.getOrDefault(emptyList())
}

/**
 * Muat list: the local transports of a day, kebun and afdeling, with manual sync, export, the open
 * drafts to continue, and a button for a new transport (refused while a draft is open).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PengangkutanScreen(
    sessionStore: SessionStore,
    api: ApiService,
    onBack: () -> Unit,
    onAddNew: () -> Unit,
    onContinueDraft: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val isSyncing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val selectedKebun = remember { mutableStateOf<String?>(null) }
    val selectedAfdeling = remember { mutableStateOf<String?>(null) }
    // The screen starts on today, and endDate null means a single day.
    val startDate = remember { mutableStateOf<Long?>(System.currentTimeMillis()) }
    val endDate = remember { mutableStateOf<Long?>(null) }
    val list = remember { mutableStateOf<List<PengangkutanDto>>(emptyList()) }
    val messageDialog = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showDraftWarningDialog = remember { mutableStateOf(false) }
    val drafts = remember { mutableStateOf<List<String>>(emptyList()) }
    val kebunOptions = remember { mutableStateOf<List<String>>(emptyList()) }
    val afdelingOptions = remember { mutableStateOf<List<SectionItemPeng>>(emptyList()) }

    // Launched in the screen's scope, so it is cancelled when the screen leaves composition.
    // Drafts are refreshed only after the load finishes; drafts without a number are dropped and
    // duplicates are merged.
    fun reload() = scope.launch {
        pengangkutanLoad(sessionStore, context, scope, isLoading, error, selectedKebun, selectedAfdeling, startDate, endDate, list, api)
        drafts.value = PengangkutanDraftStore.loadDrafts(context).mapNotNull { it.nopengangkutan }.distinct()
    }

    LaunchedEffect(Unit) {
        // Only business units whose fctype is "E", ignoring case, are offered as kebun.
        kebunOptions.value = loadKebunOptions(context).filter { it.fcType.equals("E", true) }.map { it.fcCode }
        afdelingOptions.value = loadAfdelingOptions(context)
    }
    // Reload on every resume, e.g. after a transport was submitted on the form screens.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // A newly added observer receives the events up to the owner's current state, so a screen
        // that is already resumed also gets ON_RESUME right away, which triggers the first load.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) reload() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's dispose result, which runs when the owner changes or the screen
        // leaves composition.
        PengangkutanScreenObserverDisposable(lifecycleOwner, observer)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Muat", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") } },
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            // This screen passes no SPB counters, so sync only refreshes the list
                            // and the dialog.
                            pengangkutanSync(sessionStore, context, api, error, isSyncing, selectedKebun, selectedAfdeling, startDate, endDate, list, messageDialog)
                        }
                    }) { Icon(Icons.Default.Sync, "Sync") }
                    IconButton(onClick = {
                        exportPengangkutanJson(selectedKebun.value.orEmpty(), selectedAfdeling.value.orEmpty(), startDate.value ?: System.currentTimeMillis(), list.value, context)
                    }) { Icon(Icons.Default.FileDownload, "Ekspor") }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { scope.launch { draftCheckLanjutkan(context, onAddNew, showDraftWarningDialog) } }) {
                Icon(Icons.Default.Add, "Tambah")
            }
        }
    ) { pd ->
        Column(Modifier.fillMaxSize().padding(pd)) {
            // The same bar serves both loading and syncing.
            if (isLoading.value || isSyncing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The arrows move only startDate. If this moves the start past a set endDate,
                // daysOf clamps the range to the single start day.
                IconButton(onClick = { startDate.value = (startDate.value ?: System.currentTimeMillis()) - DAY_MS; reload() }) {
                    Icon(Icons.Default.ChevronLeft, "Previous")
                }
                Text(ymdOf(startDate.value))
                IconButton(onClick = { startDate.value = (startDate.value ?: System.currentTimeMillis()) + DAY_MS; reload() }) {
                    Icon(Icons.Default.ChevronRight, "Next")
                }
                FormDropdownField(
                    options = listOf("Semua") + (kebunOptions.value + listOfNotNull(selectedKebun.value?.takeIf { it.isNotBlank() && it != "Semua" })).distinct(),
                    selectedValue = selectedKebun.value.orEmpty(),
                    onValueChange = { selectedKebun.value = it; reload() }
                )
                FormDropdownField(
                    options = listOf("Semua") + (afdelingOptions.value.filter { selectedKebun.value.isNullOrBlank() || it.fcba.equals(selectedKebun.value, true) }.map { it.fcCode } +
                        listOfNotNull(selectedAfdeling.value?.takeIf { it.isNotBlank() && it != "Semua" })).distinct(),
                    selectedValue = selectedAfdeling.value.orEmpty(),
                    onValueChange = { selectedAfdeling.value = it; reload() }
                )
            }
            error.value?.let { Text(it, color = Color.Red, modifier = Modifier.padding(8.dp)) }
            // Each open draft gets its own row and its own button to continue it.
            drafts.value.forEach { draftId ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Draft $draftId", modifier = Modifier.weight(1f), color = Color(0xFFEF6C00))
                    TextButton(onClick = { onContinueDraft(draftId) }) { Text("Lanjutkan $draftId") }
                }
            }
            PengangkutanTableHeaderRow()
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                // Row numbers start at 1 and odd indices are striped; tapping a row does nothing.
                itemsIndexed(list.value) { i, item ->
                    PengangkutanTableDataRow(no = i + 1, item = item, isStriped = i % 2 == 1, onClick = {})
                }
            }
        }
    }

    // Shown after the add button sets the flag, and hidden again on dismiss.
    if (showDraftWarningDialog.value) DraftWarningDialog(onDismiss = { showDraftWarningDialog.value = false })
    // The dialog stays up until the value is reset to null, either by dismissing it or by pressing
    // OK.
    messageDialog.value?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { messageDialog.value = null },
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { messageDialog.value = null }) { Text("OK") } }
        )
    }
}

/*
 * Shows the local attendance rows of one date and lets each checked-in worker be checked out.
 * AbsensiCheckoutListScreen owns the state: date, search text, rows, the NIKs being processed and
 * a message dialog. It also collects the session's fcba, level, afdeling and gangcode, and a
 * change in any of these or in the date or search reruns the reload. The reload filters local
 * attendance by date, scope and search, then sorts by name. AbsensiCheckoutListContent holds no
 * list state and reports date, search and checkout events back. A checkout marks its NIK as
 * processing and writes the time-out locally through submitCheckout, then releases the NIK and
 * reloads whether or not the write failed.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.smart.harvestingapp.data.session.SessionStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Moves a yyyy-MM-dd date by whole days, adding or subtracting 86,400,000 ms per day. For example,
 * a day d with -1 becomes d minus 86,400,000 ms, formatted back to yyyy-MM-dd. Unparseable input
 * falls back to the current date and is then shifted.
 */
private fun shiftYmd(ymd: String, days: Int): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val d = runCatching { fmt.parse(ymd) }.getOrNull() ?: Date()
    return fmt.format(Date(d.time + days * 86_400_000L))
}

/** The list of checked-in workers of one date, each with its check-out button or time. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AbsensiCheckoutListContent(
    items: List<Map<String, Any?>>,
    selectedDate: String,
    search: String,
    processingNiks: Set<String>,
    onBack: () -> Unit,
    onDateChange: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    onCheckout: (Map<String, Any?>) -> Unit
) {
    // Controls whether the date picker dialog is shown; remember keeps the flag across
    // recompositions.
    val showPicker = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsAbsensiReportKt.checkOutBackIcon)
            ComposableSingletonsAbsensiReportKt.checkOutTitle()
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The previous and next buttons only hand the shifted date to onDateChange. The caller
            // owns selectedDate, so the header changes only after the caller updates its state.
            IconButton(onClick = { onDateChange(shiftYmd(selectedDate, -1)) }, content = ComposableSingletonsAbsensiReportKt.checkOutPreviousDateIcon)
            Text(selectedDate, fontWeight = FontWeight.Bold)
            IconButton(onClick = { showPicker.value = true }, content = ComposableSingletonsAbsensiReportKt.calendarIcon)
            IconButton(onClick = { onDateChange(shiftYmd(selectedDate, 1)) }) {
                Icon(Icons.Default.ChevronRight, contentDescription = "Next", modifier = Modifier.size(18.dp))
            }
        }
        OutlinedTextField(
            value = search,
            onValueChange = onSearchChange,
            label = { Text("Cari NIK / nama") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
        )
        // The empty message is drawn above the list, and the LazyColumn is still composed with no
        // rows.
        if (items.isEmpty()) Text("Tidak ada data absensi", Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxWidth().padding(8.dp)) {
            items(items) { row ->
                val nik = row["kode_karyawan"]?.toString().orEmpty()
                // Blank values and the literal text "null" (any case) both become empty, so such a
                // row counts as not checked out.
                val timeOut = row["time_out"]?.toString()?.trim().orEmpty().takeUnless { it.equals("null", true) }.orEmpty()
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(row["nama_karyawan"]?.toString().orEmpty(), fontWeight = FontWeight.Bold)
                        Text("$nik · ${row["gang"] ?: ""} · Ancak ${row["no_ancak"] ?: "-"}")
                    }
                    when {
                        // Order matters. An in-progress NIK shows a spinner even if a time-out
                        // exists. Next, a time-out shows only the part after its first space, so a
                        // value like "<date> 16:05:00" shows "Keluar 16:05:00". Otherwise the row
                        // shows the check-out button.
                        nik in processingNiks -> CircularProgressIndicator(Modifier.size(24.dp))
                        timeOut.isNotBlank() -> Text("Keluar ${timeOut.substringAfter(' ')}")
                        else -> Button(onClick = { onCheckout(row) }) { Text("Check Out") }
                    }
                }
                HorizontalDivider()
            }
        }
    }
    if (showPicker.value) {
        // The state is created inside the if, so each opening of the dialog starts with a fresh
        // state and no preselected day.
        val state = rememberDatePickerState()
        // The picker reports the chosen day as UTC-midnight millis, so confirm formats them in UTC
        // to keep the picked calendar day. With nothing picked, confirm only closes the dialog.
        DatePickerDialog(
            onDismissRequest = { showPicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { millis ->
                        onDateChange(SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis)))
                    }
                    showPicker.value = false
                }, content = ComposableSingletonsAbsensiReportKt.okText)
            },
            dismissButton = { TextButton(onClick = { showPicker.value = false }, content = ComposableSingletonsAbsensiReportKt.batalText) }
        ) { DatePicker(state) }
    }
}

/** Check-out of workers for a chosen date (step CHECKOUT_LIST of the attendance screen). */
@Composable
fun AbsensiCheckoutListScreen(sessionStore: SessionStore, initialDate: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val localeId = remember { Locale.forLanguageTag("id-ID") }
    // Each session flow is mapped to a non-null string that starts as "". The first reload can
    // therefore run before the session values arrive, and it runs again when they do.
    val fcbaState = remember { sessionStore.fcbaFlow.map { it.orEmpty() } }.collectAsState(initial = "")
    val levelState = remember { sessionStore.levelFlow.map { it.orEmpty() } }.collectAsState(initial = "")
    val afdelingState = remember { sessionStore.afdelingFlow.map { it.orEmpty() } }.collectAsState(initial = "")
    val gangState = remember { sessionStore.gangcodeFlow.map { it.orEmpty() } }.collectAsState(initial = "")
    // Seeded from initialDate only once; remember has no key, so a later initialDate is ignored.
    val selectedDate = remember { mutableStateOf(initialDate) }
    val searchQuery = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // NIKs whose checkout coroutine is still running. Several can be in flight at once because
    // each click launches its own coroutine.
    val processingNiks = remember { mutableStateOf<Set<String>>(emptySet()) }
    // A title and message pair for the alert; null hides it.
    val messageDialog = remember { mutableStateOf<Pair<String, String>?>(null) }

    // The keys list every input the reload reads. A change in any of them cancels a running reload
    // and starts a new one.
    LaunchedEffect(selectedDate.value, searchQuery.value, fcbaState.value, levelState.value, afdelingState.value, gangState.value) {
        reloadCheckoutList(context, fcbaState, levelState, afdelingState, gangState, selectedDate, searchQuery, items)
    }

    // onCheckout adds the NIK before launching, so the spinner replaces the button at once and a
    // second tap on that row is not possible.
    AbsensiCheckoutListContent(
        items = items.value,
        selectedDate = selectedDate.value,
        search = searchQuery.value,
        processingNiks = processingNiks.value,
        onBack = onBack,
        onDateChange = { selectedDate.value = it },
        onSearchChange = { searchQuery.value = it },
        onCheckout = { row ->
            val nik = row["kode_karyawan"]?.toString().orEmpty()
            processingNiks.value = processingNiks.value + nik
            scope.launch {
                // submitCheckout removes the NIK and reloads the list itself. It runs in the
                // composition's scope, so it is cancelled if the screen leaves the composition.
                submitCheckout(
                    nik, localeId, context, row, selectedDate, messageDialog, processingNiks,
                    fcbaState, levelState, afdelingState, gangState, searchQuery, items
                )
            }
        }
    )
    // The pair is destructured into title and message; either dismiss path sets the state back to
    // null.
    messageDialog.value?.let { (title, msg) ->
        AlertDialog(
            onDismissRequest = { messageDialog.value = null },
            title = { Text(title) },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { messageDialog.value = null }, content = ComposableSingletonsAbsensiReportKt.okText) }
        )
    }
}

/** Local rows of the selected date in the user's scope, filtered by the search text. */
suspend fun absensiCheckoutListScreenReload(
    context: Context,
    fcbaState: androidx.compose.runtime.State<String>,
    levelState: androidx.compose.runtime.State<String>,
    afdelingState: androidx.compose.runtime.State<String>,
    gangState: androidx.compose.runtime.State<String>,
    selectedDate: MutableState<String>,
    searchQuery: MutableState<String>,
    items: MutableState<List<Map<String, Any?>>>
) {
    // The level is trimmed and upper-cased, so "mgr " is treated the same as MGR.
    val level = levelState.value.trim().uppercase(Locale.ROOT)
    // For MGR, KSI and ADM an empty afdeling is passed to the scope check instead of the session
    // afdeling.
    val afd = if (level == "MGR" || level == "KSI" || level == "ADM") "" else afdelingState.value
    val gang = gangState.value.trim()
    // For the five listed levels the kemandoran is empty. Otherwise it is built from the level and
    // gang, falling back to the raw gang when the built value is blank.
    val kem = if (level in setOf("AST", "MD1", "MGR", "KSI", "ADM")) "" else buildKemandoranForApi(level, gang).ifBlank { gang }
    val day = selectedDate.value.trim()
    val q = searchQuery.value.trim()
    // Keeps rows whose normalized tanggal equals the selected day, then rows in the user's scope,
    // then rows whose NIK or name contains the search text, ignoring case. A blank search keeps
    // every row. The result is sorted by name.
    items.value = loadLocalAttendance(context)
        .filter { normalizeTanggalYmd(it["tanggal"]?.toString(), "") == day }
        .filter { matchesHomeScopeRow(it, fcbaState.value, afd, kem) }
        .filter {
            q.isBlank() || it["kode_karyawan"]?.toString().orEmpty().contains(q, true) ||
                it["nama_karyawan"]?.toString().orEmpty().contains(q, true)
        }
        .sortedBy { it["nama_karyawan"]?.toString().orEmpty() }
}

/**
 * Forwards every argument unchanged and in the same order to absensiCheckoutListScreenReload,
 * adding no logic of its own.
 */
private suspend fun reloadCheckoutList(
    context: Context,
    fcbaState: androidx.compose.runtime.State<String>,
    levelState: androidx.compose.runtime.State<String>,
    afdelingState: androidx.compose.runtime.State<String>,
    gangState: androidx.compose.runtime.State<String>,
    selectedDate: MutableState<String>,
    searchQuery: MutableState<String>,
    items: MutableState<List<Map<String, Any?>>>
) {
    absensiCheckoutListScreenReload(
        context,
        fcbaState,
        levelState,
        afdelingState,
        gangState,
        selectedDate,
        searchQuery,
        items
    )
}

/**
 * Checks out one row in local storage for the given NIK. It is called once per click from the
 * coroutine launched in AbsensiCheckoutListScreen.
 */
private suspend fun submitCheckout(
    nik: String,
    localeId: Locale,
    context: Context,
    row: Map<String, Any?>,
    selectedDate: MutableState<String>,
    messageDialog: MutableState<Pair<String, String>?>,
    processingNiks: MutableState<Set<String>>,
    fcbaState: androidx.compose.runtime.State<String>,
    levelState: androidx.compose.runtime.State<String>,
    afdelingState: androidx.compose.runtime.State<String>,
    gangState: androidx.compose.runtime.State<String>,
    searchQuery: MutableState<String>,
    items: MutableState<List<Map<String, Any?>>>
) {
    // runCatching catches any failure, so the NIK is still released and the list still reloads
    // after an error.
    runCatching {
        // Checkout time comes from the device clock and is formatted with localeId.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", localeId).format(Date())
        // getCoordinate runs inside runCatching, so a failure there also ends in the "Checkout
        // gagal" dialog.
        val coord = getCoordinate(context)
        // The selected date value is passed on as the local attendance id.
        val localId = selectedDate.value
        // The row's id is parsed and passed on as is, including a null result.
        val id = parseLocalServerId(row["id"])
        updateLocalAttendanceForCheckout(context, localId, nik, now, coord, id)
    }.onFailure { e ->
        messageDialog.value = "Checkout gagal" to (e.message ?: "Gagal melakukan checkout.")
    }
    // Only this NIK is removed, so other checkouts still running keep their spinners.
    processingNiks.value = processingNiks.value - nik
    // Reloads directly, because a checkout changes no LaunchedEffect key and the effect would not
    // rerun.
    absensiCheckoutListScreenReload(
        context,
        fcbaState,
        levelState,
        afdelingState,
        gangState,
        selectedDate,
        searchQuery,
        items
    )
}

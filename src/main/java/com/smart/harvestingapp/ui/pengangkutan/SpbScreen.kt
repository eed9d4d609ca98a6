/*
 * Shows a day's transports grouped by transport number, lets the user issue an SPB number and ETD
 * for one group, and shares or prints that group's text. SpbScreen keeps all of its state in
 * remembered MutableState objects and passes them by reference to top-level functions such as
 * load, countSpb, syncSpb and submit, which write their results back into them. submit updates
 * every matching row in the local store, sends a PATCH for rows that already have a server id,
 * then reloads the list and counters and sets the recap. spbText renders the chosen group for the
 * share menu, the print action and the recap dialog.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.network.SpbEtdRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.absensi.printToBluetoothPrinter
import com.smart.harvestingapp.ui.pengangkutan.components.FormDropdownField
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.PreSubmitSummary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Same three string fields as BusinessUnitItemPeng, and also private to this file.
 */
private data class BusinessUnitItemSpb(
    val fcCode: String,
    val fcName: String,
    val fcType: String
)

/**
 * Issues SPB number and ETD (blank ETD = now) for every row of the target transport: stored
 * locally, and sent to the server (PATCH spbno-etd) for rows that already have a server id; rows
 * not uploaded yet carry them in their create request. Then the list, counters and recap reload.
 */
suspend fun submit(
    context: Context,
    targetNoPengangkutan: MutableState<String>,
    list: MutableState<List<PengangkutanDto>>,
    selectedId: MutableState<Long?>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    etdText: MutableState<String>,
    spbNo: MutableState<String>,
    vm: FormPengangkutanViewModel,
    activeSpbSummary: MutableState<PreSubmitSummary?>,
    activeSpbItems: MutableState<List<PengangkutanDto>>,
    showInputForm: MutableState<Boolean>,
    sessionStore: SessionStore,
    scope: CoroutineScope,
    selectedKebun: MutableState<String?>,
    selectedAfdeling: MutableState<String?>,
    startDate: MutableState<Long?>,
    endDate: MutableState<Long?>,
    animateContent: MutableState<Boolean>,
    totalSpb: MutableIntState,
    pendingSpb: MutableIntState,
    selesaiSpb: MutableIntState,
    localPendingCount: MutableIntState,
    api: ApiService,
) {
    /**
     * Both inputs are trimmed before the check, so a value made only of spaces counts as blank. On
     * either failure the function returns before isLoading is set and before the store is read.
     */
    val no = targetNoPengangkutan.value.trim()
    val spb = spbNo.value.trim()
    if (no.isBlank()) { error.value = "Silakan pilih data pengangkutan terlebih dahulu"; return }
    if (spb.isBlank()) { error.value = "Nomor SPB wajib diisi"; return }
    /**
     * A blank ETD becomes the current device time in the "yyyy-MM-dd HH:mm:ss" pattern with
     * Locale.US, so every row in this run gets the same string. Typed text is used as it stands,
     * with no format check.
     */
    val etd = etdText.value.trim().ifBlank { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) }
    isLoading.value = true
    try {
        // The whole local list is loaded and written back as one list, so rows of other transports
        // pass through unchanged and keep their positions.
        val all = PengangkutanLocalStore.loadLocal(context).toMutableList()
        for (i in all.indices) {
            // The trimmed target is compared exactly and case-sensitively with the stored number.
            // A stored number with stray spaces, or a null one, never matches.
            if (all[i].nopengangkutan != no) continue
            var row = all[i].copy(nospb = spb, etd = etd)
            // Only ids above zero are sent; rows with id 0 or below change locally only. A PATCH
            // that throws leaves the loop before saveLocal, so nothing from this run is stored
            // locally and the catch reports the error.
            if (row.id > 0) {
                val res = api.updateSpbEtd(row.id, SpbEtdRequest(spb, etd))
                // When the response has no data, the row keeps the local copy with the new SPB and
                // ETD. Otherwise the server's data is merged into it.
                res.data?.let { row = PengangkutanLocalStore.mergeUploaded(row, it) }
            }
            all[i] = row
        }
        PengangkutanLocalStore.saveLocal(context, all)
        // These rows are taken from the updated list, so they already carry the new SPB and ETD
        // before the reload below.
        val items = all.filter { it.nopengangkutan == no }
        // The form is cleared only on success. On failure the dialog stays open with the typed
        // values and the error text.
        showInputForm.value = false
        spbNo.value = ""
        etdText.value = ""
        error.value = null
        // The list is refreshed first and the counters second, so countSpb reads list.value as
        // load left it when it returned.
        load(sessionStore, context, scope, isLoading, error, selectedKebun, selectedAfdeling, startDate, endDate, list, api, false)
        countSpb(context, list.value, totalSpb, pendingSpb, selesaiSpb, localPendingCount)
        // Selects the first row of the transport, or clears the selection when no stored row
        // matched.
        selectedId.value = items.firstOrNull()?.id
        // Setting the summary opens the recap dialog, which is shown whenever activeSpbSummary is
        // non-null.
        activeSpbSummary.value = vm.getSummaryForCompletedTransport(context, items)
        activeSpbItems.value = items
        animateContent.value = true
    } catch (e: Exception) {
        error.value = "Gagal menerbitkan SPB: ${e.message}"
    } finally {
        // This runs after success and failure alike, so isLoading is false when the function
        // returns.
        isLoading.value = false
    }
}

/** Text of one transport's SPB, for share and print. */
private fun spbText(items: List<PengangkutanDto>, summary: PreSubmitSummary?): String {
    // With no items the text is empty. That empty text is also what share and print send before
    // any transport has been tapped.
    val first = items.firstOrNull() ?: return ""
    return buildString {
        // The header fields come from the first row only. The other rows count only toward the
        // document total and, through the summary, the block lines.
        appendLine("SPB ${first.nospb.orEmpty()}")
        appendLine("No. Pengangkutan: ${first.nopengangkutan.orEmpty()}")
        appendLine("ETD: ${first.etd.orEmpty()}")
        appendLine("Kendaraan: ${first.kode_kendaraan.orEmpty()} ${first.no_pol.orEmpty()}")
        // A null driver name falls back to the driver code. An empty but non-null name prints as
        // empty.
        appendLine("Driver: ${first.nama_karyawan_driver ?: first.kode_karyawan_driver.orEmpty()}")
        // Block lines are printed only when a summary is passed. The recap dialog passes null
        // because it shows the same groups in its own table.
        summary?.groups?.forEach { g -> appendLine("${g.blok} ${g.tahunTanam}: ${g.janjang} jjg, ${g.estKg} kg") }
        appendLine("Jumlah dokumen: ${items.size}")
    }
}

/**
 * A full-width card with fixed content that takes no input.
 */
@Composable
fun EmptyStateCard() {
    Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsSpbScreenKt.lambdaEmptyDataCard)
}

/**
 * SPB list: transports of a day grouped by number, with counters, search and afdeling filter, date
 * paging, issuing SPB number + ETD, the recap, and share / print.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpbScreen(sessionStore: SessionStore, api: ApiService, noPengangkutan: String?) {
    val s = ComposableSingletonsSpbScreenKt
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vm: FormPengangkutanViewModel = viewModel()
    // Starts from the navigation argument, or empty when none was given. Tapping a group or its
    // issue button changes it later.
    val targetNoPengangkutan = remember { mutableStateOf(noPengangkutan.orEmpty()) }
    val list = remember { mutableStateOf<List<PengangkutanDto>>(emptyList()) }
    val selectedId = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isSyncing = remember { mutableStateOf(false) }
    val etdText = remember { mutableStateOf("") }
    val spbNo = remember { mutableStateOf("") }
    val activeSpbSummary = remember { mutableStateOf<PreSubmitSummary?>(null) }
    val activeSpbItems = remember { mutableStateOf<List<PengangkutanDto>>(emptyList()) }
    // The input dialog opens at once whenever a transport number was passed, even a blank one.
    // Only null keeps it closed.
    val showInputForm = remember { mutableStateOf(noPengangkutan != null) }
    val selectedKebun = remember { mutableStateOf<String?>(null) }
    val selectedAfdeling = remember { mutableStateOf<String?>(null) }
    // Date paging starts at the current time. endDate stays null on this screen and is only passed
    // on to load and syncSpb.
    val startDate = remember { mutableStateOf<Long?>(System.currentTimeMillis()) }
    val endDate = remember { mutableStateOf<Long?>(null) }
    val animateContent = remember { mutableStateOf(false) }
    val totalSpb = remember { mutableIntStateOf(0) }
    val pendingSpb = remember { mutableIntStateOf(0) }
    val selesaiSpb = remember { mutableIntStateOf(0) }
    val localPendingCount = remember { mutableIntStateOf(0) }
    // Holds the title and text of a message dialog; null hides the dialog.
    val messageDialog = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Passed to loadSpbSummary. It raises the blocking overlay together with isLoading and
    // isSyncing.
    val isDialogLoading = remember { mutableStateOf(false) }
    // Passed to inputFormSubmitPress. While it is true, the Simpan SPB button is disabled.
    val isPressed = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showFilter = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }

    // Each call launches a new coroutine, so quick taps run reloads side by side. Within one call,
    // countSpb runs only after load returns.
    fun reload() = scope.launch {
        load(sessionStore, context, scope, isLoading, error, selectedKebun, selectedAfdeling, startDate, endDate, list, api, true)
        countSpb(context, list.value, totalSpb, pendingSpb, selesaiSpb, localPendingCount)
    }
    // Keyed on Unit, so the first reload runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = s.lambdaSpbTitleText,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF00796B)),
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            // Sync writes into the same list and counter states as reload and
                            // reports its outcome through messageDialog.
                            syncSpb(sessionStore, context, api, isSyncing, error, selectedKebun, selectedAfdeling, startDate, endDate, list,
                                totalSpb, pendingSpb, selesaiSpb, localPendingCount, messageDialog)
                        }
                    }) { Icon(Icons.Default.Sync, "Sync", tint = Color.White) }
                    IconButton(onClick = { showMenu.value = true }, content = s.lambdaMenuIcon)
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        // The text is built each time the menu composes, from whichever transport
                        // was tapped last.
                        val text = spbText(activeSpbItems.value, activeSpbSummary.value)
                        DropdownMenuItem(text = s.lambdaShareText, leadingIcon = s.lambdaShareIcon, onClick = {
                            showMenu.value = false
                            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share SPB"))
                        })
                        // Printing runs in the screen scope, so it keeps going after the menu
                        // closes.
                        DropdownMenuItem(text = s.lambdaPrintText, leadingIcon = s.lambdaPrintIcon, onClick = {
                            showMenu.value = false
                            scope.launch { printToBluetoothPrinter(context, text) }
                        })
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showInputForm.value = true }, content = s.lambdaTerbitkanSpbIcon)
        }
    ) { pd ->
        Column(Modifier.fillMaxSize().padding(pd).padding(8.dp)) {
            // These counters are filled by countSpb after each reload or submit.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Total ${totalSpb.intValue}")
                Text("Pending ${pendingSpb.intValue}")
                Text("Selesai ${selesaiSpb.intValue}")
                Text("Lokal ${localPendingCount.intValue}")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Steps back by exactly 86,400,000 ms (24 hours). A null start is first taken as
                // now, and each step triggers a reload.
                IconButton(onClick = { startDate.value = (startDate.value ?: System.currentTimeMillis()) - 86_400_000L; reload() }, content = s.lambdaPreviousIcon)
                Text(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(startDate.value ?: System.currentTimeMillis())))
                IconButton(onClick = { startDate.value = (startDate.value ?: System.currentTimeMillis()) + 86_400_000L; reload() }) {
                    Icon(Icons.Default.ChevronRight, "Next")
                }
                IconButton(onClick = { showFilter.value = true }, content = s.lambdaFilterIcon)
            }
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                placeholder = s.lambdaSearchPlaceholder,
                leadingIcon = s.lambdaSearchIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            error.value?.let { Text(it, color = Color.Red) }
            val q = search.value.trim()
            // Rows are grouped by transport number, and a null number groups under "". A group
            // stays when q is blank, when its number contains q, or when any row's SPB number or
            // driver name does, ignoring case; with q "ab", a group numbered "XAB-1" stays. Only
            // the loaded list is filtered, with no reload.
            val groups = list.value.groupBy { it.nopengangkutan.orEmpty() }.filter { (no, rows) ->
                q.isBlank() || no.contains(q, true) || rows.any {
                    it.nospb.orEmpty().contains(q, true) || it.nama_karyawan_driver.orEmpty().contains(q, true)
                }
            }
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // When no group is left, the empty-state item shows, and the trailing spacer item
                // is still added.
                if (groups.isEmpty()) item(content = s.lambdaEmptyStateItem)
                items(groups.entries.toList()) { (no, rows) ->
                    val first = rows.first()
                    // Tapping a card only loads the recap for its rows; it does not open the input
                    // form.
                    Card(Modifier.fillMaxWidth().clickable {
                        targetNoPengangkutan.value = no
                        selectedId.value = first.id
                        scope.launch { loadSpbSummary(vm, context, rows, isDialogLoading, activeSpbSummary, activeSpbItems) }
                    }) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            s.lambdaLocalShippingIcon()
                            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                Text(no, fontWeight = FontWeight.Bold)
                                // A null or blank SPB on the first row shows "Belum SPB".
                                Text(first.nospb?.takeIf { it.isNotBlank() }?.let { "SPB $it  ETD ${first.etd.orEmpty()}" } ?: "Belum SPB")
                                // Each row's totaljanjang is parsed as a number, with null or
                                // unparsable values counted as 0, and the sum is truncated. For
                                // example, "12", "7.5" and "x" give 19.5, shown as 19.
                                Text("${first.kode_kendaraan.orEmpty()} ${first.nama_karyawan_driver.orEmpty()}  ${rows.sumOf { it.totaljanjang?.toDoubleOrNull() ?: 0.0 }.toInt()} jjg")
                            }
                            // The issue button appears only when the first row has no SPB; the
                            // other rows of the group are not checked.
                            if (first.nospb.isNullOrBlank()) {
                                TextButton(onClick = { targetNoPengangkutan.value = no; selectedId.value = first.id; showInputForm.value = true }) { Text("Terbitkan SPB") }
                            }
                        }
                    }
                }
                item(content = s.lambdaSpacerItem)
            }
        }
    }

    if (showFilter.value) {
        AlertDialog(
            onDismissRequest = { showFilter.value = false },
            title = s.lambdaSemuaAfdelingText,
            text = {
                val afds = listOf("Semua") + list.value.mapNotNull { it.afdeling?.takeIf(String::isNotBlank) }.distinct()
                FormDropdownField(options = afds, selectedValue = selectedAfdeling.value.orEmpty(), onValueChange = { selectedAfdeling.value = it })
            },
            confirmButton = { Button(onClick = { showFilter.value = false; reload() }, content = s.lambdaTerapkanButton) },
            dismissButton = { TextButton(onClick = { showFilter.value = false }) { Text("Tutup") } }
        )
    }
    if (showInputForm.value) {
        AlertDialog(
            onDismissRequest = { showInputForm.value = false },
            title = { Text("Terbitkan SPB ${targetNoPengangkutan.value}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The warning card shows while no target is set; submit also rejects a blank
                    // target.
                    if (targetNoPengangkutan.value.isBlank()) Card(content = s.lambdaSelectDataCard)
                    OutlinedTextField(
                        value = spbNo.value, onValueChange = { spbNo.value = it }, singleLine = true,
                        label = s.lambdaNomorSpbText, placeholder = s.lambdaContohSpbText, leadingIcon = s.lambdaReceiptIcon
                    )
                    OutlinedTextField(
                        value = etdText.value, onValueChange = { etdText.value = it }, singleLine = true,
                        label = s.lambdaEtdText, placeholder = s.lambdaDatePatternText, leadingIcon = s.lambdaScheduleIcon
                    )
                    s.lambdaKosongkanHint()
                    error.value?.let { Text(it, color = Color.Red) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // The button stays disabled while isPressed or isLoading is true, which
                        // keeps a second tap from starting another run.
                        inputFormSubmitPress(onSubmit = {
                            scope.launch {
                                submitSpb(context, targetNoPengangkutan, list, selectedId, error, isLoading, etdText, spbNo, vm, activeSpbSummary,
                                    activeSpbItems, showInputForm, sessionStore, scope, selectedKebun, selectedAfdeling, startDate, endDate,
                                    animateContent, totalSpb, pendingSpb, selesaiSpb, localPendingCount, api)
                            }
                        }, isPressed = isPressed)
                    }
                }, enabled = !isPressed.value && !isLoading.value) { Text("Simpan SPB") }
            },
            dismissButton = { TextButton(onClick = { showInputForm.value = false }) { Text("Batal") } }
        )
    }
    activeSpbSummary.value?.let { summary ->
        AlertDialog(
            onDismissRequest = { activeSpbSummary.value = null },
            title = { Text("Rekap ${summary.noPengangkutan}") },
            text = {
                Column {
                    // The summary is left out here because the table below lists the same groups.
                    Text(spbText(activeSpbItems.value, null))
                    Text("Blok | Tahun Tanam | Janjang | BJR | Est. Kg", fontWeight = FontWeight.Bold)
                    summary.groups.forEach { g -> Text("${g.blok} | ${g.tahunTanam} | ${g.janjang} | ${g.bjr} | ${g.estKg}") }
                    Text("Total mentah: ${summary.grandMentah}")
                }
            },
            confirmButton = {
                Button(onClick = {
                    val text = spbText(activeSpbItems.value, summary)
                    scope.launch {
                        // A print failure is caught here and shown as a short toast instead of
                        // ending the coroutine with an error.
                        runCatching { printToBluetoothPrinter(context, text) }
                            .onFailure { Toast.makeText(context, "Gagal mencetak: ${it.message}", Toast.LENGTH_SHORT).show() }
                    }
                }, content = s.lambdaPrintRowButton)
            },
            dismissButton = { Button(onClick = { activeSpbSummary.value = null }, content = s.lambdaTutupButton) }
        )
    }
    messageDialog.value?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { messageDialog.value = null },
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { messageDialog.value = null }) { Text("OK") } }
        )
    }
    // The dismiss handler is empty, so back or an outside tap can't close the overlay. It stays up
    // while any of the three flags is true.
    if (isLoading.value || isDialogLoading.value || isSyncing.value) {
        Dialog(onDismissRequest = {}) { Box(contentAlignment = Alignment.Center, content = { s.lambdaLoadingBox() }) }
    }
}

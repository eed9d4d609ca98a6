/*
 * Runs the transport loading screen. DetailMuatScreen connects NFC reader mode, the view model's
 * lists and a set of dialog flags to the stateless DetailMuatContent layout. A card tap is read
 * and parsed off the UI thread, then checked by validateScannedItem, which may raise a duplicate
 * dialog. saveScannedItemsToDraft moves scanned dokets into the draft, and loadPoolItems with the
 * pool dialogs adds pool loads. Selesai builds a recap through preparePreSubmitSummary, and
 * submitAndFinalize then saves and navigates on. The suspend helpers share isSubmitting, which
 * shows a blocking progress dialog while it is true.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.ui.panen.findActivity
import com.smart.harvestingapp.ui.panen.readPanenPayloadFromTag
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.PreSubmitSummary
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.clearScannedItems
import kotlinx.coroutines.launch

/**
 * Helper dispose class untuk NFC reader mode
 */
private class NfcReaderDispose(
    private val scope: DisposableEffectScope,
    private val adapter: NfcAdapter,
    private val activity: Activity
) : DisposableEffectResult {
    /**
     * Called by Compose when the NFC effect leaves composition or its activity key changes,
     * turning reader mode off for that activity.
     */
    override fun dispose() {
        with(scope) {
            // runCatching drops any exception from disableReaderMode, so a failure here never
            // escapes dispose().
            kotlin.runCatching { adapter.disableReaderMode(activity) }
        }
    }
}

/**
 * Dispose result that does nothing.
 */
private class DetailMuatDisposeNoop : DisposableEffectResult {
    /**
     * Nothing is held by this result, so disposing releases nothing.
     */
    override fun dispose() { /* no-op */ }
}

/**
 * Turns the view model's verdict on one scanned doket into UI feedback: draft and local duplicates
 * raise their dialogs, and invalid data shows a toast.
 */
private suspend fun validateScannedItem(
    vm: FormPengangkutanViewModel,
    data: HarvestData,
    context: Context,
    showDraftDuplicateDialog: MutableState<Boolean>,
    showLocalDuplicateDialog: MutableState<Boolean>
) {
    // Only the dialog flags and a toast are set here. Any change to the scanned list is left to
    // validateAndAddScannedItem.
    when (vm.validateAndAddScannedItem(data, context)) {
        FormPengangkutanViewModel.ScanValidationResult.DUPLICATE_IN_DRAFT -> {
            showDraftDuplicateDialog.value = true
        }
        FormPengangkutanViewModel.ScanValidationResult.DUPLICATE_IN_LOCAL -> {
            showLocalDuplicateDialog.value = true
        }
        FormPengangkutanViewModel.ScanValidationResult.INVALID -> {
            Toast.makeText(context, "Data QR tidak valid", Toast.LENGTH_SHORT).show()
        }
        // No dialog or toast on success.
        FormPengangkutanViewModel.ScanValidationResult.SUCCESS -> {
            // Sukses
        }
    }
}

/**
 * Saves each scanned doket to the draft, one by one in list order, and then empties the scanned
 * list.
 */
private suspend fun saveScannedItemsToDraft(
    vm: FormPengangkutanViewModel,
    context: Context
) {
    // toList() iterates a snapshot, so saveToDraft cannot disturb the loop by changing
    // scannedItems.
    vm.scannedItems.toList().forEach { data ->
        vm.saveToDraft(context, data)
    }
    // Cleared only after every saveToDraft call has returned; if one throws, the clear and the
    // toast are skipped and the scanned items stay in the list.
    vm.scannedItems.clear()
    Toast.makeText(context, "Data disimpan ke Draft", Toast.LENGTH_SHORT).show()
}

/**
 * Loads the pool items for noPeng, then swaps the list dialog for the detail dialog.
 */
private suspend fun loadPoolItems(
    vm: FormPengangkutanViewModel,
    context: Context,
    noPeng: String,
    isSubmitting: MutableState<Boolean>,
    poolItemsToSelect: MutableState<List<PengangkutanDto>>,
    showPoolListDialog: MutableState<Boolean>,
    showPoolDetailDialog: MutableState<Boolean>
) {
    // Shows the blocking progress dialog while the pool items of this transport number are
    // fetched.
    isSubmitting.value = true
    val poolItems = vm.getPoolItems(context, noPeng)
    // Items are stored before the detail dialog opens, so it renders with this list.
    poolItemsToSelect.value = poolItems
    isSubmitting.value = false
    // The list dialog closes and the detail dialog opens in the same step, so the two pool dialogs
    // are never shown together from here.
    showPoolListDialog.value = false
    showPoolDetailDialog.value = true
}

/**
 * Builds the recap for Selesai; a non-null preSubmitSummary is what makes DetailMuatScreen show
 * the recap dialog.
 */
private suspend fun preparePreSubmitSummary(
    vm: FormPengangkutanViewModel,
    context: Context,
    isSubmitting: MutableState<Boolean>,
    preSubmitSummary: MutableState<PreSubmitSummary?>
) {
    isSubmitting.value = true
    try {
        val summary = vm.preparePreSubmitSummary(context)
        preSubmitSummary.value = summary
    } catch (e: Exception) {
        // On failure preSubmitSummary keeps its previous value, and only this toast reports the
        // error.
        Toast.makeText(context, "Gagal memproses data: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success or failure, so the busy flag never stays set.
        isSubmitting.value = false
    }
}

/**
 * Saves the transport through the view model; onFinish runs only if vm.submitAndFinalize invokes
 * its completion callback.
 */
private suspend fun submitAndFinalize(
    vm: FormPengangkutanViewModel,
    context: Context,
    summary: PreSubmitSummary,
    isSubmitting: MutableState<Boolean>,
    onFinish: (String, String) -> Unit
) {
    isSubmitting.value = true
    try {
        // Read before submitting, so onFinish gets the type from submit time even if it changes
        // during the call.
        val transportType = vm.selectedType
        val noPengangkutan = summary.noPengangkutan

        // Panggil submitAndFinalize dari ViewModel
        vm.submitAndFinalize(context, noPengangkutan) {
            // onFinish gets the same noPengangkutan that was passed to the view model, together
            // with the type captured before the call.
            onFinish(summary.noPengangkutan, transportType)
        }

    } catch (e: Exception) {
        Toast.makeText(context, "Gagal menyimpan data: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Cleared once vm.submitAndFinalize returns or throws, whether or not onFinish was called.
        isSubmitting.value = false
    }
}

/**
 * Scan screen of a transport: harvest dokets come in from NFC cards (reader mode), are checked
 * against the draft and the local store, saved to the draft, topped up from the pool of type-1
 * loads, and submitted after the recap.
 */
@Composable
fun DetailMuatScreen(
    onBack: () -> Unit,
    onNavigateToSpb: (String, String) -> Unit,
    viewModel: FormPengangkutanViewModel
) {
    val vm = viewModel
    val s = ComposableSingletonsDetailMuatScreenKt
    val context = LocalContext.current
    // Recomputed only when the context changes; null when no Activity wraps the context, and that
    // turns NFC reading off through the no-op dispose result.
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()
    // Shared by pool loading, recap building and submit; while true, a dialog that cannot be
    // dismissed covers the screen.
    val isSubmitting = remember { mutableStateOf(false) }
    val showDraftDuplicateDialog = remember { mutableStateOf(false) }
    val showLocalDuplicateDialog = remember { mutableStateOf(false) }
    // A non-null value means the delete confirmation for that draft row is open; localToDelete
    // works the same way for local duplicates.
    val draftToDelete = remember { mutableStateOf<PengangkutanDto?>(null) }
    val localToDelete = remember { mutableStateOf<PengangkutanDto?>(null) }
    val showPoolListDialog = remember { mutableStateOf(false) }
    val showPoolDetailDialog = remember { mutableStateOf(false) }
    // Filled by loadPoolItems before the detail dialog opens; the detail dialog lists exactly
    // these items.
    val poolItemsToSelect = remember { mutableStateOf<List<PengangkutanDto>>(emptyList()) }
    val poolSearch = remember { mutableStateOf("") }
    // A non-null value opens the recap dialog; dismissing it or finishing the submit sets it back
    // to null.
    val preSubmitSummary = remember { mutableStateOf<PreSubmitSummary?>(null) }

    // Cards are read while this screen is shown: the doket JSON written by the harvest form.
    DisposableEffect(activity) {
        val adapter = activity?.let { NfcAdapter.getDefaultAdapter(it) }
        // Without an activity, NFC hardware or NFC switched on, no reader is registered. The
        // effect is keyed only on activity, so switching NFC on later does not start reader mode
        // until that key changes.
        if (activity == null || adapter == null || !adapter.isEnabled) return@DisposableEffect DetailMuatDisposeNoop()
        // The reader callback runs off the UI thread, so the tag is read and parsed there; any
        // read or JSON failure becomes null.
        adapter.enableReaderMode(activity, { tag ->
            val data = runCatching { Gson().fromJson(readPanenPayloadFromTag(tag), HarvestData::class.java) }.getOrNull()
            // Toasts, Compose state and the suspend validation are handed to the UI thread and the
            // screen's coroutine scope.
            activity.runOnUiThread {
                scope.launch {
                    if (data == null) Toast.makeText(context, "Data kartu tidak valid", Toast.LENGTH_SHORT).show()
                    else validateScannedItem(vm, data, context, showDraftDuplicateDialog, showLocalDuplicateDialog)
                }
            }
        }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        // Returning this result makes Compose disable reader mode when the screen leaves or the
        // activity changes.
        NfcReaderDispose(this, adapter, activity)
    }

    // Deleting a scanned doket removes it at once, while deleting a draft row only opens a
    // confirmation. Opening the pool starts loadPoolTransports, clears the search and shows the
    // list dialog.
    DetailMuatContent(
        onBack = onBack,
        scannedItems = vm.scannedItems,
        draftItems = vm.sessionDraftItems,
        onSaveDraft = { scope.launch { saveScannedItemsToDraft(vm, context) } },
        onSubmit = { scope.launch { preparePreSubmitSummary(vm, context, isSubmitting, preSubmitSummary) } },
        onOpenPool = { vm.loadPoolTransports(context); poolSearch.value = ""; showPoolListDialog.value = true },
        onDeleteScanned = { vm.scannedItems.remove(it) },
        onDeleteDraft = { draftToDelete.value = it },
        onClearScanned = { vm.clearScannedItems() }
    )

    // This dialog only acknowledges the duplicate; it changes no data.
    if (showDraftDuplicateDialog.value) {
        AlertDialog(
            onDismissRequest = { showDraftDuplicateDialog.value = false },
            title = s.duplicateDocumentTitle,
            text = s.duplicateDocumentText,
            confirmButton = { TextButton(onClick = { showDraftDuplicateDialog.value = false }, content = s.okButtonText) }
        )
    }
    // The dialog is closed before deleteDraftItem runs; the draft row is deleted by document
    // number, which is an empty string when nodokumen is null.
    draftToDelete.value?.let { item ->
        AlertDialog(
            onDismissRequest = { draftToDelete.value = null },
            title = s.draftDeleteTitle,
            text = { Text("Hapus dokumen ${item.nodokumen.orEmpty()} dari draft?") },
            confirmButton = {
                TextButton(onClick = { draftToDelete.value = null; vm.deleteDraftItem(context, item.nodokumen.orEmpty()) }, content = s.draftDeleteHapusText)
            },
            dismissButton = { TextButton(onClick = { draftToDelete.value = null }, content = s.draftDeleteBatalText) }
        )
    }
    if (showLocalDuplicateDialog.value) {
        AlertDialog(
            onDismissRequest = { showLocalDuplicateDialog.value = false },
            title = { Text("Dokumen Sudah Ada di Data Lokal", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Each listed local record has its own delete button, which opens a
                    // confirmation on top of this dialog.
                    vm.localDuplicateItems.forEach { item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${item.nodokumen.orEmpty()} (${item.nopengangkutan.orEmpty()})", modifier = Modifier.weight(1f))
                            IconButton(onClick = { localToDelete.value = item }, content = s.deleteIcon)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showLocalDuplicateDialog.value = false }, content = s.localDuplicateBatalText) }
        )
    }
    // After deleteLocalItem returns, the size of localDuplicateItems is read again, and at one
    // entry or fewer the duplicates dialog closes as well.
    localToDelete.value?.let { item ->
        AlertDialog(
            onDismissRequest = { localToDelete.value = null },
            title = s.localDeleteTitle,
            text = s.localDeleteText,
            confirmButton = {
                TextButton(onClick = {
                    localToDelete.value = null
                    vm.deleteLocalItem(context, item)
                    if (vm.localDuplicateItems.size <= 1) showLocalDuplicateDialog.value = false
                }, content = s.localDeleteHapusText)
            },
            dismissButton = { TextButton(onClick = { localToDelete.value = null }, content = s.localDeleteBatalText) }
        )
    }
    if (showPoolListDialog.value) {
        Dialog(onDismissRequest = { showPoolListDialog.value = false }) {
            Card {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Pool (Type 1)", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        IconButton(onClick = { showPoolListDialog.value = false }, content = s.poolListCloseIcon)
                    }
                    OutlinedTextField(
                        value = poolSearch.value,
                        onValueChange = { poolSearch.value = it },
                        placeholder = s.poolSearchPlaceholder,
                        leadingIcon = s.poolSearchIcon,
                        singleLine = true
                    )
                    // Keeps transports whose number contains the trimmed search text, ignoring
                    // case. A blank search matches every transport, and " ab " matches "PNG-AB12".
                    val pool = vm.poolTransports.filter { it.nopengangkutan.orEmpty().contains(poolSearch.value.trim(), ignoreCase = true) }
                    LazyColumn(Modifier.heightIn(max = 400.dp)) {
                        // When the filter leaves nothing, this placeholder is the only row,
                        // because items(pool) then adds none.
                        if (pool.isEmpty()) item(content = s.emptyPoolItem)
                        items(pool) { p ->
                            Text(
                                "${p.nopengangkutan.orEmpty()}  ${p.tanggal.orEmpty()}",
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // A tap loads that transport's items; a null number is passed
                                    // as an empty string.
                                    scope.launch {
                                        loadPoolItems(vm, context, p.nopengangkutan.orEmpty(), isSubmitting, poolItemsToSelect, showPoolListDialog, showPoolDetailDialog)
                                    }
                                }.padding(12.dp)
                            )
                        }
                    }
                }
            }
        }
    }
    if (showPoolDetailDialog.value) {
        // These are remembered inside the if, so the selection and edited quantities start empty
        // each time the detail dialog opens.
        val selectedItems = remember { mutableStateListOf<PengangkutanDto>() }
        val editedQuantities = remember { mutableStateMapOf<String, String>() }
        Dialog(onDismissRequest = { showPoolDetailDialog.value = false }) {
            Card {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Pilih Muatan Pool", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        IconButton(onClick = { showPoolDetailDialog.value = false }, content = s.poolDetailCloseIcon)
                    }
                    LazyColumn(Modifier.heightIn(max = 400.dp)) {
                        items(poolItemsToSelect.value) { item ->
                            val doc = item.nodokumen.orEmpty()
                            // The row's default quantity comes from output read as a number and
                            // truncated, so "12.0" gives 12, and a null or non-numeric output
                            // gives 0.
                            Card { PoolDetailSelectItemContent(editedQuantities, doc, item, item.output?.toDoubleOrNull()?.toInt() ?: 0, item in selectedItems, selectedItems)(this) }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { showPoolDetailDialog.value = false }, content = s.poolDetailBatalText)
                        // Each chosen item takes its edited quantity, keyed by document number, or
                        // else its original output. The value goes into both totaljanjang and
                        // output, so output "20" edited to "15" gives "15" in both.
                        Button(onClick = {
                            val chosen = selectedItems.map { item ->
                                val q = editedQuantities[item.nodokumen.orEmpty()] ?: item.output
                                item.copy(totaljanjang = q, output = q)
                            }
                            vm.addPoolItemsToCurrentDraft(context, chosen) { showPoolDetailDialog.value = false }
                        }, enabled = selectedItems.isNotEmpty(), content = s.poolDetailTambahkanText)
                    }
                }
            }
        }
    }
    // The recap shows plannedNo, while submitAndFinalize submits summary.noPengangkutan.
    preSubmitSummary.value?.let { summary ->
        AlertDialog(
            onDismissRequest = { preSubmitSummary.value = null },
            title = { Text("Rekap Muat", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("No. Pengangkutan: ${summary.plannedNo}")
                    Text("Jumlah dokumen: ${summary.countItem}")
                    Text("Blok | Tahun Tanam | Janjang | BJR | Est. Kg", fontWeight = FontWeight.Bold)
                    summary.groups.forEach { g -> Text("${g.blok} | ${g.tahunTanam} | ${g.janjang} | ${g.bjr} | ${g.estKg}") }
                    Text("Total mentah: ${summary.grandMentah}")
                }
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // On finish, the recap is cleared first and then the screen navigates on
                        // with the transport number and type.
                        submitAndFinalize(vm, context, summary, isSubmitting) { no, type ->
                            preSubmitSummary.value = null
                            onNavigateToSpb(no, type)
                        }
                    }
                }, content = s.preSubmitSubmitText)
            },
            dismissButton = { TextButton(onClick = { preSubmitSummary.value = null }, content = s.preSubmitBatalText) }
        )
    }
    // The dismiss request is ignored, so back presses and outside taps cannot hide the progress
    // dialog while isSubmitting is true.
    if (isSubmitting.value) Dialog(onDismissRequest = {}, content = s.submittingIndicator)
}

/**
 * The scan screen's layout: scanned dokets (not saved yet) and the draft rows of this transport,
 * with save, pool and submit actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailMuatContent(
    onBack: () -> Unit,
    scannedItems: List<HarvestData>,
    draftItems: List<PengangkutanDto>,
    onSaveDraft: () -> Unit,
    onSubmit: () -> Unit,
    onOpenPool: () -> Unit,
    onDeleteScanned: (HarvestData) -> Unit,
    onDeleteDraft: (PengangkutanDto) -> Unit,
    onClearScanned: () -> Unit
) {
    val s = ComposableSingletonsDetailMuatScreenKt
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Detail Muat", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") } },
                actions = s.topBarActions
            )
        },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Saving to the draft needs at least one scanned doket.
                Button(onClick = onSaveDraft, enabled = scannedItems.isNotEmpty(), modifier = Modifier.weight(1f)) { Text("Simpan Draft") }
                // Selesai is enabled when either list has rows, so a transport whose dokets are
                // all saved to the draft can still be submitted.
                Button(onClick = onSubmit, enabled = scannedItems.isNotEmpty() || draftItems.isNotEmpty(), modifier = Modifier.weight(1f)) { Text("Selesai") }
            }
        }
    ) { pd ->
        LazyColumn(Modifier.fillMaxSize().padding(pd).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item(content = s.nfcHintItem)
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The header count tracks the live scanned list.
                    Text("Hasil Scan (${scannedItems.size})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onOpenPool, modifier = Modifier.testTag("pool"), content = s.poolIcon)
                    IconButton(onClick = onClearScanned, content = s.clearScannedIcon)
                }
            }
            items(scannedItems) { h ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(h.noDokumen.orEmpty(), modifier = Modifier.weight(1f))
                    // A doket without tJjg shows 0 bunches.
                    Text("Jjg ${h.tJjg ?: 0}")
                    IconButton(onClick = { onDeleteScanned(h) }, content = s.deleteScannedIcon)
                }
            }
            item { Text("Draft (${draftItems.size})", fontWeight = FontWeight.Bold) }
            items(draftItems) { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(d.nodokumen.orEmpty(), modifier = Modifier.weight(1f))
                    // A draft row with no output shows "0".
                    Text("Out ${d.output ?: "0"}")
                    IconButton(onClick = { onDeleteDraft(d) }, content = s.deleteIcon)
                }
            }
            item(content = s.bottomSpacerItem)
        }
    }
}

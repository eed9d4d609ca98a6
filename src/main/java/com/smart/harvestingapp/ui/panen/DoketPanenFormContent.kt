/*
 * Collects one harvest doket, checks it and hands it on to a printer or an NFC card.
 * DoketPanenFormContent keeps every field as its own MutableState. save() checks the harvester,
 * TPH, blok and janjang, refuses a device too far from the cached TPH position, and passes the
 * states to saveDraftPanen; the completion dialog, driven by showCompletionActionDialog, then
 * offers print or NFC. Print stores the draft with persistDraftToLocal, prints it and offers a
 * later NFC write; NFC opens PanenNfcWriteDialog, which writes the JSON from panenCardPayload and
 * checks it on a second tap. The camera dialog returns a photo and an AI bunch count; the
 * remaining functions help with the TPH cache, location, photo files and numbering.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Device-to-TPH distance above which a doket is refused ("Validasi Jarak TPH"), in metres. */
private const val MAX_TPH_DISTANCE_METERS = 100f

/**
 * The two outputs offered once a draft is ready; complete() branches on them.
 */
private enum class FormPanenCompletionAction {
    PRINT,
    NFC
}

/**
 * The doket form for the kerani's scope (PanenScreen passes it from the session); tph / blok preset
 * the form (blank: typed in). The session and API are the app's own (SessionStore, ApiClient).
 */
@Composable
fun DoketPanenFormContent(
    tph: String,
    blok: String,
    fcba: String,
    afdeling: String,
    gangcode: String,
    level: String,
    keraniName: String,
    keraniId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val sessionStore = remember { SessionStore(context) }
    // Created once and reused for the card-id sync after an NFC write on the print path.
    val api = remember { ApiClient.createApiService(sessionStore) }
    // Falls back to keraniId until the username flow emits, and whenever it emits null.
    val username = sessionStore.usernameFlow.collectAsState(initial = null).value ?: keraniId
    val scope = rememberCoroutineScope()
    // Fixed when the form first composes, as yyyy-MM-dd in Locale.US so the digits stay ASCII; it
    // seeds the tanggal and filters the harvester list, and it does not change while the form
    // stays open.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    val tphState = remember { mutableStateOf(tph) }
    val blokState = remember { mutableStateOf(blok) }
    // Filled from the TPH cache by the effect keyed on TPH and blok; it is shown, never typed.
    val lokAncak = remember { mutableStateOf("") }
    val selectedTanggal = remember { mutableStateOf(today) }
    val nik = remember { mutableStateOf("") }
    val nama = remember { mutableStateOf("") }
    val noPemanen = remember { mutableStateOf("") }
    val totalJanjang = remember { mutableStateOf("") }
    val brondol = remember { mutableStateOf("") }
    // Quality counts start at "0" and alasBrondol at "N", so an untouched field still holds a
    // value when the states are passed on.
    val mentah = remember { mutableStateOf("0") }
    val oRipe = remember { mutableStateOf("0") }
    val eBunch1 = remember { mutableStateOf("0") }
    val eBunch2 = remember { mutableStateOf("0") }
    val abnormalInput = remember { mutableStateOf("0") }
    val parteno = remember { mutableStateOf("0") }
    val parteno50 = remember { mutableStateOf("0") }
    val tangkaiPanjang = remember { mutableStateOf("0") }
    val alasBrondol = remember { mutableStateOf("N") }
    val capturedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Null until a photo is taken, so the Hitung AI line stays hidden until then.
    val aiCount = remember { mutableStateOf<Int?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val isPrinting = remember { mutableStateOf(false) }
    // Set by persistDraftToLocal to the save time in milliseconds, not to a row id.
    val savedDraftId = remember { mutableStateOf<Long?>(null) }
    val savedNodokumen = remember { mutableStateOf("") }
    val savedTanggal = remember { mutableStateOf("") }
    // Holds the draft between the completion dialog and the chosen action; Batal and the print
    // path clear it.
    val pendingDraftForAction = remember { mutableStateOf<HarvestingDto?>(null) }
    val pendingNfcDraft = remember { mutableStateOf<HarvestingDto?>(null) }
    // Set true after printing, so the printed dialog offers its NFC button.
    val successDialogShowNfcAction = remember { mutableStateOf(false) }
    val showCompletionActionDialog = remember { mutableStateOf(false) }
    val closeAfterNfcDialog = remember { mutableStateOf(false) }
    val showPrintedDialog = remember { mutableStateOf(false) }
    val printedDraft = remember { mutableStateOf<HarvestingDto?>(null) }
    val printedNfcDraft = remember { mutableStateOf<HarvestingDto?>(null) }
    val distanceMessage = remember { mutableStateOf<String?>(null) }
    val showCamera = remember { mutableStateOf(false) }
    // Each entry is (code, name, ancak); picking one puts them into nik, nama and noPemanen in
    // that order.
    val pemanenList = remember { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }
    val pemanenMenuOpen = remember { mutableStateOf(false) }
    // Asistensi: the destination scope is set only when the kerani works for another unit.
    val computedFcbaDestination = ""
    val computedAfdelingDestination = ""

    // One detector serves both the AI model card and the camera dialog; the DisposableEffect runs
    // the cleanup object returned by FruitDetectorDisposable when the form leaves composition.
    val fruitDetector = remember { FruitDetector(context) }
    DisposableEffect(fruitDetector) { FruitDetectorDisposable(fruitDetector) }

    // Runs once per form, in this order; the harvester list is filtered by today, not by
    // selectedTanggal, and is not reloaded later.
    LaunchedEffect(Unit) {
        preloadCachedTph(context)
        pemanenList.value = loadPemanenList(context, fcba, afdeling, gangcode, today, computedFcbaDestination, computedAfdelingDestination)
    }
    // Re-runs on every change to TPH or blok, including each keystroke; a key change cancels the
    // previous lookup, so only the latest pair fills lokAncak.
    LaunchedEffect(tphState.value, blokState.value) {
        lokAncak.value = loadAncakFromCacheAsync(context, tphState.value, blokState.value, fcba, afdeling)
    }
    // Keyed on the flag, which is passed to saveNfcDraftAndNotify; onBack runs only once the flag
    // turns true.
    LaunchedEffect(closeAfterNfcDialog.value) { if (closeAfterNfcDialog.value) onBack() }

    // Checks run in order and stop at the first failure with a toast; the distance check needs the
    // device position and the TPH cache, so it runs in a coroutine and reports through a dialog
    // instead.
    fun save() {
        if (nik.value.isBlank()) {
            Toast.makeText(context, "Pilih pemanen terlebih dahulu", Toast.LENGTH_SHORT).show()
            return
        }
        // Only TPH, blok and janjang are required; brondol and the quality counts may be blank.
        if (tphState.value.isBlank() || blokState.value.isBlank() || totalJanjang.value.isBlank()) {
            Toast.makeText(context, "TPH, blok dan jumlah janjang wajib diisi", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            val tooFar = tphDistanceMessage(context, tphState.value, blokState.value, fcba, afdeling)
            // A non-null message means the device is too far: nothing is saved, and the user must
            // move closer and press Simpan again. Unknown positions give null, and saving goes on.
            if (tooFar != null) {
                distanceMessage.value = tooFar
                return@launch
            }
            // Gets the MutableStates themselves rather than their values, so it sees any edit made
            // while the distance check was running.
            saveDraftPanen(
                context, blokState.value, tphState.value, afdeling, gangcode, fcba, keraniName, keraniId, username,
                computedFcbaDestination, computedAfdelingDestination, isSaving, selectedTanggal, nik, lokAncak, savedDraftId,
                capturedBitmap, nama, totalJanjang, brondol, noPemanen, mentah, oRipe, eBunch1, eBunch2, abnormalInput,
                parteno, parteno50, tangkaiPanjang, alasBrondol, aiCount, savedNodokumen, savedTanggal, pendingDraftForAction,
                successDialogShowNfcAction, showCompletionActionDialog
            )
        }
    }

    // Does nothing when no draft is pending, for example after Batal already cleared it.
    fun complete(action: FormPanenCompletionAction) {
        val draft = pendingDraftForAction.value ?: return
        showCompletionActionDialog.value = false
        when (action) {
            // The NFC path leaves pendingDraftForAction set and only opens the write dialog; the
            // draft and the card id go to saveNfcDraftAndNotify after a verified write.
            FormPanenCompletionAction.NFC -> pendingNfcDraft.value = draft
            FormPanenCompletionAction.PRINT -> scope.launch {
                // Stored before printing, so savedNodokumen and savedTanggal, which the print
                // helper reads as states, already hold this draft's number and date.
                persistDraftToLocal(context, savedNodokumen, savedTanggal, savedDraftId, draft)
                printedDraft.value = draft
                // Cleared so a later call to complete() returns at once instead of handling the
                // same draft again.
                pendingDraftForAction.value = null
                // The header comes from the form's scope and its current TPH and blok fields, with
                // null for the record; the detail screen's reprint passes its stored record
                // instead.
                printHarvestingToBluetooth(
                    context, isPrinting, fcba, afdeling, tphState.value, blokState.value, keraniName, keraniId, gangcode, null,
                    savedNodokumen, savedTanggal, noPemanen, nik, nama, totalJanjang, mentah, oRipe, eBunch1, eBunch2,
                    abnormalInput, parteno, parteno50, tangkaiPanjang, brondol, alasBrondol, savedDraftId
                )
                // Both flags are set only after the suspending print call returns, so the printed
                // dialog appears once printing has finished.
                successDialogShowNfcAction.value = true
                showPrintedDialog.value = true
            }
        }
    }

    Scaffold(topBar = { AppTopBar(title = "Doket Panen", onBackClick = onBack) }) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp).testTag("doketForm"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item(content = ComposableSingletons.harvesterHeader)
            item {
                FormField("TPH", tphState)
                FormField("Blok", blokState)
                Text("Ancak: ${lokAncak.value.ifBlank { "-" }}   Tanggal: ${selectedTanggal.value}")
                Box {
                    OutlinedButton(onClick = { pemanenMenuOpen.value = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (nik.value.isBlank()) "Pilih Pemanen" else "${nik.value} - ${nama.value}")
                    }
                    androidx.compose.material3.DropdownMenu(expanded = pemanenMenuOpen.value, onDismissRequest = { pemanenMenuOpen.value = false }) {
                        // An empty list shows one item that only closes the menu, so no harvester
                        // can be picked and save() stops at its first check.
                        if (pemanenList.value.isEmpty()) {
                            DropdownMenuItem(text = { Text("Belum ada pemanen hadir hari ini") }, onClick = { pemanenMenuOpen.value = false })
                        }
                        // Picking a harvester sets nik, nama and noPemanen together; lokAncak
                        // keeps the TPH cache value.
                        pemanenList.value.forEach { (code, name, ancak) ->
                            DropdownMenuItem(text = { Text("$code - $name") }, onClick = {
                                nik.value = code
                                nama.value = name
                                noPemanen.value = ancak
                                pemanenMenuOpen.value = false
                            })
                        }
                    }
                }
            }
            item(content = ComposableSingletons.harvestHeader)
            item {
                FormField("Jumlah Janjang", totalJanjang, number = true)
                FormField("Brondolan (kg)", brondol, number = true)
            }
            item(content = ComposableSingletons.qualityHeader)
            item {
                FormField("Mentah", mentah, number = true)
                FormField("Lewat Masak", oRipe, number = true)
                FormField("Busuk Bertangkai", eBunch1, number = true)
                FormField("Busuk Tanpa Tangkai", eBunch2, number = true)
                FormField("Buah Kecil", abnormalInput, number = true)
                FormField("Parteno < 50%", parteno, number = true)
                FormField("Parteno > 50%", parteno50, number = true)
                FormField("Tangkai Panjang", tangkaiPanjang, number = true)
            }
            item(content = ComposableSingletons.otherHeader)
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Alas Brondol", modifier = Modifier.weight(1f))
                    // Stored as Y or N, the form in which the draft and the print helper receive
                    // it.
                    Switch(checked = alasBrondol.value == "Y", onCheckedChange = { alasBrondol.value = if (it) "Y" else "N" })
                }
            }
            item(content = ComposableSingletons.documentationHeader)
            item {
                // Shown only after the camera dialog has returned a photo.
                capturedBitmap.value?.let { bmp ->
                    Image(bmp.asImageBitmap(), contentDescription = "Foto Panen", modifier = Modifier.fillMaxWidth().height(180.dp))
                }
                aiCount.value?.let { Text("Hitung AI: $it janjang") }
                OutlinedButton(onClick = { showCamera.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Buka Kamera") }
                AiModelManagerCard(sessionStore = sessionStore, fruitDetector = fruitDetector, modifier = Modifier.padding(top = 8.dp))
            }
            item {
                // Disabled while isSaving is true, so a second tap cannot start a second save.
                Button(onClick = { save() }, enabled = !isSaving.value, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
                    Text("Simpan")
                }
            }
        }
        // An overlay drawn over the list, inside the Scaffold content, while saving.
        if (isSaving.value) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ComposableSingletons.savingIndicator() }
    }

    // The dialog closes only through onDismiss or a delivered photo; a new photo replaces the
    // earlier bitmap and count.
    if (showCamera.value) {
        PanenCameraDialog(fruitDetector, onDismiss = { showCamera.value = false }) { bitmap, count ->
            capturedBitmap.value = bitmap
            aiCount.value = count
            showCamera.value = false
        }
    }

    // Non-null only after a failed distance check; OK or dismissing just clears it.
    distanceMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { distanceMessage.value = null },
            title = ComposableSingletons.distanceCheckTitle,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { distanceMessage.value = null }, content = ComposableSingletons.okLabel) }
        )
    }

    if (showCompletionActionDialog.value) {
        // onDismissRequest is empty, so back and outside taps do not close it; only its three
        // buttons do, and the cancel button also drops the pending draft.
        AlertDialog(
            onDismissRequest = {},
            title = ComposableSingletons.outputDialogHeader,
            text = ComposableSingletons.outputDialogText,
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { complete(FormPanenCompletionAction.PRINT) }, content = ComposableSingletons.printButtonContent)
                    Button(onClick = { complete(FormPanenCompletionAction.NFC) }, content = ComposableSingletons.nfcButtonContent)
                }
            },
            dismissButton = {
                OutlinedButton(onClick = {
                    showCompletionActionDialog.value = false
                    pendingDraftForAction.value = null
                }, content = ComposableSingletons.cancelButtonContent)
            }
        )
    }

    if (showPrintedDialog.value) {
        // This dialog also ignores back and outside taps; while it is shown its text follows
        // isPrinting, and its confirm button leaves the form.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Doket ${savedNodokumen.value} tersimpan") },
            text = { Text(if (isPrinting.value) "Mencetak..." else "Data disimpan lokal, sync berjalan di background") },
            confirmButton = {
                TextButton(onClick = { showPrintedDialog.value = false; onBack() }, content = ComposableSingletons.doneLabel)
            },
            dismissButton = {
                if (successDialogShowNfcAction.value) {
                    // Copies the printed draft into printedNfcDraft, which opens the write dialog
                    // below.
                    TextButton(onClick = {
                        showPrintedDialog.value = false
                        printedNfcDraft.value = printedDraft.value
                    }, content = ComposableSingletons.nfcButtonContent)
                }
            }
        )
    }

    // After a print, the card write only updates the card id of the doket already stored; closing
    // this dialog leaves the form whether or not a card was written.
    printedNfcDraft.value?.let { draft ->
        PanenNfcWriteDialog(
            payload = panenCardPayload(draft),
            onDismiss = { printedNfcDraft.value = null; onBack() },
            onWritten = { localCardId -> scope.launch { updateCardIdAndSyncAfterNfc(api, context, savedNodokumen.value, localCardId) } }
        )
    }

    // On the NFC-first path the draft is not stored before this opens; cancelling only hides the
    // dialog and the form stays, while a verified write hands the draft and card id to
    // saveNfcDraftAndNotify.
    pendingNfcDraft.value?.let { draft ->
        PanenNfcWriteDialog(
            payload = panenCardPayload(draft),
            onDismiss = { pendingNfcDraft.value = null },
            onWritten = { localCardId ->
                scope.launch {
                    // closeAfterNfcDialog is handed over here; the effect keyed on it closes the
                    // form once it becomes true.
                    saveNfcDraftAndNotify(draft, localCardId, context, savedNodokumen, savedTanggal, savedDraftId, pendingNfcDraft, pendingDraftForAction, closeAfterNfcDialog)
                }
            }
        )
    }
}

@Composable
private fun FormField(label: String, state: MutableState<String>, number: Boolean = false) {
    // The number flag only picks the numeric keyboard; onValueChange stores any text, so values
    // are not checked here. The label doubles as the test tag.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth().testTag(label)
    )
}

/**
 * Writes [payload] to a tapped card, then asks for a second tap to verify it; a card that still
 * holds a doket not yet loaded for transport (no MUAT) is refused. On a verified card, onWritten
 * gets the card id (FCBA-cardId from the identity sector, else the UID).
 */
@Composable
internal fun PanenNfcWriteDialog(payload: String, onDismiss: () -> Unit, onWritten: (String) -> Unit) {
    val context = LocalContext.current
    // May be null, in which case reader mode is never turned on.
    val activity = remember(context) { context.findActivity() }
    // WRITE -> VERIFY -> DONE; BLOCKED and MISMATCH wait for the user.
    val step = remember { mutableStateOf("WRITE") }
    // Set after a MISMATCH: the next write clears the card first and skips the check for an
    // existing doket.
    val rewrite = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("Tempelkan kartu NFC untuk menulis data doket.") }

    // Keyed on the step, so each step change disposes the old reader mode and decides again; the
    // reader is on only during WRITE and VERIFY.
    DisposableEffect(activity, step.value) {
        val adapter = activity?.let { NfcAdapter.getDefaultAdapter(it) }
        if (activity == null || adapter == null || !adapter.isEnabled || step.value !in setOf("WRITE", "VERIFY")) {
            // Only a missing or switched-off adapter changes the message; a null activity or a
            // finished step leaves it as it is.
            if (adapter == null || adapter.isEnabled.not()) message.value = "NFC tidak tersedia atau belum aktif."
            onDispose { }
        } else {
            // The reader callback runs off the main thread, so every state change is posted with
            // runOnUiThread; it reads step.value at the moment of each tap.
            val callback = NfcAdapter.ReaderCallback { tag: Tag ->
                val result = runCatching {
                    if (step.value == "WRITE") {
                        // A read error counts as an empty card, so the write goes on.
                        val existing = runCatching { readPanenPayloadFromTag(tag) }.getOrNull()
                        // Blocked only when the card holds other non-empty text that contains no
                        // MUAT in any letter case. A card that already holds this payload, an
                        // empty card or a card marked MUAT is written over and moves to VERIFY.
                        if (!rewrite.value && !existing.isNullOrBlank() && existing != payload && !existing.contains("MUAT", ignoreCase = true)) {
                            "BLOCKED"
                        } else {
                            if (rewrite.value) rewritePanenPayloadToTagCleanly(tag, payload) else writePanenPayloadToTag(tag, payload)
                            "VERIFY"
                        }
                    } else {
                        // An exact string comparison with the payload just written; any
                        // difference, even in whitespace, gives MISMATCH.
                        if (readPanenPayloadFromTag(tag) == payload) {
                            val identity = readPanenNfcIdentity(tag)
                            // Prefers the id built from the identity's fcba and cardId, and falls
                            // back to the tag UID when that builder returns null.
                            val cardId = PanenLocalStore.buildLocalPanenCardId(identity.fcba, identity.cardId) ?: identity.uidHex
                            // onWritten is posted before the step update below, so it runs first
                            // on the UI thread.
                            activity.runOnUiThread { onWritten(cardId) }
                            "DONE"
                        } else {
                            "MISMATCH"
                        }
                    }
                }
                // A thrown write or read leaves the step unchanged and shows the error text, so
                // reader mode stays on and the user can tap again.
                activity.runOnUiThread {
                    result.onSuccess { next ->
                        step.value = next
                        message.value = when (next) {
                            "VERIFY" -> "Data tertulis. Tempelkan kartu lagi untuk verifikasi."
                            "DONE" -> "Kartu terverifikasi."
                            "MISMATCH" -> "Isi kartu tidak sama dengan data doket."
                            else -> ""
                        }
                    }.onFailure { message.value = it.message ?: "Gagal menulis kartu NFC." }
                }
            }
            // Polls NFC-A and NFC-B tags for this activity only while the effect is active;
            // onDispose turns reader mode off and ignores errors.
            adapter.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B, null)
            onDispose { runCatching { adapter.disableReaderMode(activity) } }
        }
    }

    // Back and outside taps do nothing; the cancel, DONE and BLOCKED buttons all end the dialog
    // through onDismiss.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Tulis ke Kartu NFC") },
        text = {
            Column {
                // BLOCKED shows its own message composable in place of message.value.
                if (step.value == "BLOCKED") ComposableSingletons.nfcBlockedMessage(this) else Text(message.value)
            }
        },
        confirmButton = {
            when (step.value) {
                "DONE" -> TextButton(onClick = onDismiss, content = ComposableSingletons.doneLabel)
                "MISMATCH" -> Button(onClick = { rewrite.value = true; step.value = "WRITE" }, content = ComposableSingletons.clearRewriteLabel)
                "VERIFY" -> Button(onClick = { step.value = "VERIFY" }, content = ComposableSingletons.retapVerifyLabel)
                "BLOCKED" -> TextButton(onClick = onDismiss, content = ComposableSingletons.blockedCloseLabel)
                else -> Button(onClick = {}, content = ComposableSingletons.saveToCardLabel)
            }
        },
        dismissButton = {
            if (step.value != "DONE") OutlinedButton(onClick = onDismiss, content = ComposableSingletons.cancelTransactionLabel)
        }
    )
}

/**
 * The doket as a card holds it: the JSON of HarvestData, which the transport screens read from the
 * card (a MIFARE 1K card has 664 bytes for it).
 */
internal fun panenCardPayload(dto: HarvestingDto): String = Gson().toJson(
    HarvestData(
        id = dto.id?.toInt(), noDokumen = dto.nodokumen, tanggal = dto.tanggal, kebun = dto.fcba, afdeling = dto.afdeling,
        blok = dto.fieldcode, tph = dto.tph, tJjg = dto.output?.toDoubleOrNull()?.toInt(), jjgPanen = dto.output?.toDoubleOrNull()?.toInt(),
        jjgNormal = null, mentah = dto.mentah?.toDoubleOrNull()?.toInt(), abnormal = dto.buahkecil?.toDoubleOrNull()?.toInt(),
        busuk_parteno50 = dto.parteno50plus?.toDoubleOrNull()?.toInt(), brodolan = dto.brondol?.toDoubleOrNull()?.toInt(),
        namaKaryawan = dto.nama_karyawan, kodeKaryawan = dto.kode_karyawan, noancak = dto.noancak, location = dto.location,
    )
)

/** Camera with a live bunch count (while AI mode is on) and the shutter; hands the photo and the count on. */
@Composable
private fun PanenCameraDialog(fruitDetector: FruitDetector, onDismiss: () -> Unit, onPhotoCaptured: (Bitmap, Int) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered so the AndroidView factory and the preview use case share one view.
    val previewView = remember { PreviewView(context) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    val imageAnalysis = remember {
        // KEEP_ONLY_LATEST drops frames that arrive while an earlier one is still open, so slow
        // detection lowers the frame rate instead of building a queue.
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    }
    // Shut down in onDispose below.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // AI mode starts on only when the detector's model is already initialized.
    val isAiModeEnabled = remember { mutableStateOf(fruitDetector.isModelInitialized()) }
    val detectedCount = remember { mutableStateOf(0) }
    val detections = remember { mutableStateOf<List<FruitDetection>>(emptyList()) }
    val isCapturing = remember { mutableStateOf(false) }
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }

    LaunchedEffect(Unit) {
        // A null provider ends the setup and leaves the preview empty.
        val provider = awaitCameraProvider(cameraProviderFuture) ?: return@LaunchedEffect
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // Each frame is passed to a coroutine in the dialog's scope together with its ImageProxy
        // and rotation, so analyzeFrame gets the proxy as well as the bitmap.
        imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
            scope.launch {
                analyzeFrame(imageProxy.toBitmap(), imageProxy.imageInfo.rotationDegrees, fruitDetector, imageProxy, isAiModeEnabled, detectedCount, detections)
            }
        }
        // Unbinds anything bound earlier, so the three use cases can bind to the back camera under
        // this lifecycle.
        provider.unbindAll()
        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, imageAnalysis)
    }
    DisposableEffect(Unit) {
        onDispose {
            // get() waits for the provider future, and any failure is dropped; shutting the
            // executor down makes it refuse new analyzer work.
            runCatching { cameraProviderFuture.get().unbindAll() }
            analysisExecutor.shutdown()
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxWidth().height(360.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Hitung AI")
                Switch(checked = isAiModeEnabled.value, onCheckedChange = { isAiModeEnabled.value = it })
            }
            if (isAiModeEnabled.value) Text("Terdeteksi: ${detectedCount.value} janjang")
            // isCapturing disables the shutter while a capture runs; it is passed to the callback
            // along with the file, the AI flag and the live count.
            Button(enabled = !isCapturing.value, onClick = {
                isCapturing.value = true
                val file = File(context.cacheDir, "panen_${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(file).build(),
                    ContextCompat.getMainExecutor(context),
                    PhotoSavedCallback(scope, onPhotoCaptured, file, isAiModeEnabled, detectedCount, isCapturing)
                )
            }) { Text("Ambil Foto") }
        }
    }
}

/** Empty when the device location is within reach of the TPH (or either is unknown), else the warning text. */
private suspend fun tphDistanceMessage(context: Context, tph: String, blok: String, fcba: String, afdeling: String): String? {
    // Without a known device position no check is made.
    val device = getDeviceLocation(context) ?: return null
    // Splits "lat,lon" and drops parts that are not numbers; an uncached TPH gives "", which
    // yields no parts.
    val parts = loadTphLocationFromCache(context, tph, blok, fcba, afdeling).split(",").mapNotNull { it.trim().toDoubleOrNull() }
    // Anything other than exactly two numbers, such as a missing or malformed cache value, skips
    // the check.
    if (parts.size != 2) return null
    val distance = FloatArray(1)
    Location.distanceBetween(device.latitude, device.longitude, parts[0], parts[1], distance)
    // The limit is inclusive: 100.0 m passes, while 100.4 m gives a message saying 100 m, since
    // toInt truncates.
    return if (distance[0] <= MAX_TPH_DISTANCE_METERS) null
    else "Posisi Anda ${distance[0].toInt()} m dari TPH $tph (batas ${MAX_TPH_DISTANCE_METERS.toInt()} m). Dekati TPH lalu simpan lagi."
}

/** Stores the draft locally (which queues its upload) and remembers its document number. */
internal suspend fun persistDraftToLocal(
    context: Context,
    savedNodokumen: MutableState<String>,
    savedTanggal: MutableState<String>,
    savedDraftId: MutableState<Long?>,
    draft: HarvestingDto,
) {
    // If storing throws, the three states keep their earlier values.
    PanenLocalStore.addLocalPanen(context, draft)
    savedNodokumen.value = draft.nodokumen.orEmpty()
    savedTanggal.value = draft.tanggal.orEmpty()
    // The id is the save time in milliseconds.
    savedDraftId.value = System.currentTimeMillis()
}

/** The first running number (0001, 0002, ...) that isTaken refuses, formatted to four digits. */
internal fun getNextRunningNumber(context: Context, dateForRunNumber: String, isTaken: (Int) -> Boolean): String {
    // Counts up from 1 until isTaken returns false: with 1 and 2 taken and 3 free, the result is
    // "0003".
    var candidate = 1
    // The padding is only a minimum width: 12 gives "0012", and 10000 stays five digits.
    while (isTaken(candidate)) candidate++
    return String.format(Locale.US, "%04d", candidate)
}

/** The afdeling part of the document number: "AFD01" gives "01"; the gang code when no afdeling is set. */
internal fun buildAfdelingDocSegment(afdeling: String, gangcode: String): String =
    PanenLocalStore.cleanAfdForApi(afdeling).ifBlank { gangcode }

/**
 * Trims and upper-cases, so " abc " becomes "ABC".
 */
internal fun normalizeFcba(value: String): String = value.trim().uppercase()

/**
 * Same rule as normalizeFcba.
 */
internal fun normalizeSection(value: String): String = value.trim().uppercase()

/** Saves the photo as a JPEG under filesDir/harvest_photos named after the document; returns its path. */
internal fun saveAndCompressBitmap(context: Context, bitmap: Bitmap, nodokumen: String): String? = runCatching {
    // mkdirs does nothing when the folder exists; a failure anywhere in the block makes the
    // function return null.
    val folder = File(context.filesDir, "harvest_photos").apply { mkdirs() }
    // Slashes and hyphens become underscores, so "A/B-1" is stored as A_B_1_photo.jpg, and saving
    // the same document again overwrites the file.
    val file = File(folder, nodokumen.replace("/", "_").replace("-", "_") + "_photo.jpg")
    // Uses JPEG quality 80; use closes the stream even when compress fails.
    FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out) }
    file.absolutePath
}.getOrNull()

/**
 * Simpan bitmap yang di-capture dengan kompresi
 */
private suspend fun saveCapturedBitmap(
    capturedBitmap: MutableState<Bitmap?>,
    context: Context,
    nodokumen: String,
): String? = capturedBitmap.value?.let { bitmap ->
    saveAndCompressBitmap(context, bitmap, nodokumen)
}

/** The newest last-known fix of the GPS or network provider, or null (no fix or no permission). */
internal fun getDeviceLocation(context: Context): Location? {
    // A null service, or one that is not a LocationManager, gives null.
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // Each provider is asked separately, and one that throws, such as when location permission is
    // missing, is skipped; the most recent position by time wins.
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        .maxByOrNull { it.time }
}

/**
 * TPH and blok must match after trimming, ignoring case; a blank fcba or afdeling matches any row,
 * and the first matching row wins.
 */
private suspend fun findCachedTph(context: Context, tph: String, blok: String, fcba: String, afdeling: String) =
    PanenLocalStore.loadCachedTph(context).firstOrNull { row ->
        row.notph.orEmpty().trim().equals(tph.trim(), true) && row.fieldcode.orEmpty().trim().equals(blok.trim(), true) &&
            (fcba.isBlank() || row.fcba.orEmpty().equals(fcba, true)) && (afdeling.isBlank() || row.afdeling.orEmpty().equals(afdeling, true))
    }

/** "lat,lon" of the TPH from the TPH cache, or "" when it is not cached. */
internal suspend fun loadTphLocationFromCache(context: Context, tph: String, blok: String, fcba: String, afdeling: String): String =
    findCachedTph(context, tph, blok, fcba, afdeling)?.location.orEmpty()

/** The TPH's ancak from the TPH cache without the blok prefix ("A01-1" in blok A01 gives "1"), or "". */
internal suspend fun loadAncakFromCache(context: Context, tph: String, blok: String, fcba: String, afdeling: String): String =
    findCachedTph(context, tph, blok, fcba, afdeling)?.ancakno.orEmpty().trim().removePrefix("${blok.trim()}-")

internal fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
    // A multiple of 360, including 0 and -360, returns the same bitmap object; any other angle
    // returns a new, filtered copy.
    if (degrees % 360 == 0) return bitmap
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/** Decodes a saved photo and turns it upright by its EXIF orientation; null when it can't be read. */
internal fun decodeAndRotatePhoto(path: String): Bitmap? {
    // An unreadable file gives null before any EXIF is read.
    val bitmap = BitmapFactory.decodeFile(path) ?: return null
    // A failed EXIF read counts as normal orientation, and flipped or transposed orientations also
    // map to 0, so only pure rotations are corrected.
    val degrees = when (runCatching { ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrNull()) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
    return rotateBitmap(bitmap, degrees)
}

/**
 * Helper function untuk update localCardId setelah NFC write berhasil dan sync.
 */
private suspend fun updateCardIdAndSyncAfterNfc(
    api: ApiService?,
    context: Context,
    targetDoc: String,
    localCardIdValue: String,
) {
    // Any error from the local update becomes null, which leaves the item unsynced.
    val updatedItem =
        runCatching {
            PanenLocalStore.updateLocalPanenCardId(
                context = context,
                nodokumen = targetDoc,
                cardId = localCardIdValue,
            )
        }.getOrNull()
    // Server sync needs both an updated item and a non-null API; sync errors are dropped silently.
    if (updatedItem != null && api != null) {
        runCatching {
            PanenLocalStore.syncServerPanenCardId(
                context = context,
                api = api,
                item = updatedItem,
            )
        }
    }
}

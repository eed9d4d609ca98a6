/*
 * Lists, fetches, syncs, edits and deletes TPH rows, and creates or edits one in a form whose
 * block and afdeling come from the GPS fix matched against cached block polygons.
 * TphMaintenanceScreen keeps every value as remembered state and hands those holders to top-level
 * functions (loadLocalCachedTph, resetForm, fillForm, saveTphForm and the delete and sync
 * helpers), which write back into them. The two lists come from TphLocalStore's local rows and
 * from a local cache of server TPHs that fetchTphFromServer refreshes. Both lists are reloaded on
 * start, on resume and after a fetch or sync. A GPS listener is registered when the screen enters
 * composition.
 */
package com.smart.harvestingapp.ui.tph

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.smart.harvestingapp.data.network.ApiEnvelope
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.network.TphUpdateRequest
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * TPH upkeep: server and local TPH lists (tab 0) and the create/edit form (tab 1). The form's
 * location comes from the GPS fix; its block and afdeling from the cached block polygons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TphMaintenanceScreen(sessionStore: SessionStore, api: ApiService, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This owner keys the resume observer below, so a new owner re-registers it.
    val lifecycleOwner = LocalLifecycleOwner.current

    // 0 shows the lists and 1 the form; both Edit buttons switch to 1.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Both Edit handlers call reset first, which clears both ids, so at most one id is set after
    // an Edit. The one that is set picks the form header.
    val editingLocalId = remember { mutableStateOf<Long?>(null) }
    val editingServerId = remember { mutableStateOf<Long?>(null) }
    val inputTph = remember { mutableStateOf("") }
    // Read from the session on each list load. Estate and afdeling also narrow the server list and
    // the fetch query.
    val sessionFcba = remember { mutableStateOf("") }
    val sessionAfdeling = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    // The editable estate. reset sets it to the session estate, and a matched GPS block with a
    // non-blank estate overrides it.
    val formFcba = remember { mutableStateOf("") }
    val inputAncak = remember { mutableStateOf("") }
    val inputTahunTanam = remember { mutableStateOf("") }
    val inputHa = remember { mutableStateOf("") }
    val inputBjr = remember { mutableStateOf("") }
    val selectedTypeTph = remember { mutableStateOf(DEFAULT_TYPE_TPH) }
    val inputStatus = remember { mutableStateOf("Y") }
    // Filled by a GPS block match or by an edited row. Save is refused while it is blank.
    val autoBlok = remember { mutableStateOf("") }
    val autoAfdeling = remember { mutableStateOf("") }
    // The saved TPH position. It stays 0.0 until the GPS button copies the fix or an edit fills it
    // from the stored location.
    val selectedLatitude = remember { mutableDoubleStateOf(0.0) }
    val selectedLongitude = remember { mutableDoubleStateOf(0.0) }
    val locationMessage = remember { mutableStateOf("") }
    // The latest fix, handed to the listener and shown with six decimals.
    val currentLatitude = remember { mutableDoubleStateOf(0.0) }
    val currentLongitude = remember { mutableDoubleStateOf(0.0) }
    // Starts true, which disables the GPS button and shows the searching text. It is set false at
    // once when the permission is missing.
    val isLocationLoading = remember { mutableStateOf(true) }
    // While true, Save and Sinkronkan are disabled; syncPendingAndReload sets it.
    val isSavingForm = remember { mutableStateOf(false) }
    val isLoadingList = remember { mutableStateOf(false) }
    val listError = remember { mutableStateOf("") }
    val localTphList = remember { mutableStateOf<List<LocalTphItem>>(emptyList()) }
    val tphList = remember { mutableStateOf<List<TphDto>>(emptyList()) }
    // Filled once by loadCachedBlocks and searched when the GPS button is pressed.
    val cachedBlocks = remember { mutableStateOf<List<BlockPolygon>>(emptyList()) }

    // Runs once. loadLocalCachedTph launches its own coroutine, so this block ends before the
    // lists are read.
    LaunchedEffect(Unit) {
        loadCachedBlocks(context, cachedBlocks)
        loadLocalCachedTph(scope, context, sessionStore, isLoadingList, listError, localTphList, sessionFcba,
            sessionAfdeling, username, formFcba, tphList)
    }

    // GPS fix while the screen is shown.
    DisposableEffect(Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only fine location is checked. Without it no listener is registered, and the message
        // says why.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isLocationLoading.value = false
            locationMessage.value = "Izin lokasi belum diberikan."
            return@DisposableEffect NoopDisposable()
        }
        val listener = TphLocationListener(currentLatitude, currentLongitude, isLocationLoading)
        // requestLocationUpdates can throw, for example when the GPS provider is absent.
        // runCatching drops the error, and with no updates arriving the searching text stays.
        runCatching {
            // Updates come at most every 2000 ms with no minimum distance. They are delivered on
            // the main looper, so the listener writes Compose state from the main thread.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, listener, Looper.getMainLooper())
        }
        // The manager and listener are handed to LocationUpdatesDisposable, which is this effect's
        // disposal result.
        LocationUpdatesDisposable(this, manager, listener)
    }

    // The lists are reloaded when the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to an already resumed lifecycle delivers ON_RESUME at once. So this
        // also loads on first show, alongside the LaunchedEffect load.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                loadLocalCachedTph(scope, context, sessionStore, isLoadingList, listError, localTphList, sessionFcba,
                    sessionAfdeling, username, formFcba, tphList)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // One lambda shared by the Reset button and both Edit handlers.
    val reset = {
        resetForm(editingLocalId, editingServerId, inputTph, sessionFcba, formFcba, inputAncak, inputTahunTanam,
            inputHa, inputBjr, selectedTypeTph, inputStatus, autoBlok, autoAfdeling, selectedLatitude,
            selectedLongitude, locationMessage)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Data TPH") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(selectedTabIndex = selectedTab.intValue) {
                Tab(selected = selectedTab.intValue == 0, onClick = { selectedTab.intValue = 0 }, text = { Text("Daftar TPH") })
                Tab(selected = selectedTab.intValue == 1, onClick = { selectedTab.intValue = 1 }, text = { Text("Form TPH") })
            }
            if (selectedTab.intValue == 0) {
                LazyColumn(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The fetch finishes before the reload starts because both run in one
                            // coroutine. A failed fetch leaves the cache as it was, and the list
                            // is still reloaded. The button is disabled while a list load runs.
                            Button(enabled = !isLoadingList.value, onClick = {
                                scope.launch {
                                    fetchTphFromServer(context, api, sessionFcba.value, sessionAfdeling.value, listError)
                                    loadLocalCachedTph(scope, context, sessionStore, isLoadingList, listError, localTphList,
                                        sessionFcba, sessionAfdeling, username, formFcba, tphList)
                                }
                            }) { Text("Ambil dari Server") }
                            // Disabled while isSavingForm is true, which syncPendingAndReload sets
                            // for the length of the sync.
                            OutlinedButton(enabled = !isSavingForm.value, onClick = {
                                scope.launch {
                                    syncPendingAndReload(context, api, scope, sessionStore, isSavingForm, isLoadingList, listError,
                                        localTphList, sessionFcba, sessionAfdeling, username, formFcba, tphList)
                                }
                            }) { Text("Sinkronkan") }
                        }
                        if (isLoadingList.value) Text("Memuat...")
                        if (listError.value.isNotBlank()) Text(listError.value)
                        Text("TPH Lokal (${localTphList.value.size})")
                    }
                    // Keys carry an "l" or "s" prefix, so a local id and a server id with the same
                    // number don't clash in one LazyColumn.
                    items(localTphList.value, key = { "l${it.localId}" }) { item ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(8.dp)) {
                                Text("TPH ${item.notph} - Blok ${item.fieldcode} (${item.afdeling})")
                                // The row's error message, when there is one, follows its sync
                                // status.
                                Text("Status: ${item.syncStatus}" + (item.errorMessage?.let { " - $it" } ?: ""))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Resetting first clears any server id left from an earlier
                                    // edit before this local id is set.
                                    OutlinedButton(onClick = {
                                        reset()
                                        editingLocalId.value = item.localId
                                        fillForm(item.notph, item.fcba, item.ancakno, item.tahuntanam, item.ha, item.bjr,
                                            item.typetph, item.status, item.fieldcode, item.afdeling, item.location,
                                            inputTph, formFcba, inputAncak, inputTahunTanam, inputHa, inputBjr, selectedTypeTph,
                                            inputStatus, autoBlok, autoAfdeling, selectedLatitude, selectedLongitude)
                                        selectedTab.intValue = 1
                                    }) { Text("Edit") }
                                    OutlinedButton(onClick = {
                                        scope.launch {
                                            deleteLocalTphItem(item, context, editingLocalId, editingServerId, inputTph, sessionFcba,
                                                formFcba, inputAncak, inputTahunTanam, inputHa, inputBjr, selectedTypeTph, inputStatus,
                                                autoBlok, autoAfdeling, selectedLatitude, selectedLongitude, locationMessage, scope,
                                                sessionStore, isLoadingList, listError, localTphList, sessionAfdeling, username, tphList)
                                        }
                                    }) { Text("Hapus") }
                                    // Only rows whose status is exactly "Synced" lack a Sync
                                    // button.
                                    if (item.syncStatus != "Synced") {
                                        OutlinedButton(onClick = {
                                            scope.launch {
                                                // The Boolean result is not checked; the reload
                                                // shows the row's new status instead.
                                                syncNewTphItem(context, api, item)
                                                loadLocalCachedTph(scope, context, sessionStore, isLoadingList, listError,
                                                    localTphList, sessionFcba, sessionAfdeling, username, formFcba, tphList)
                                            }
                                        }) { Text("Sync") }
                                    }
                                }
                            }
                        }
                    }
                    item { Text("TPH Server (${tphList.value.size})") }
                    items(tphList.value, key = { "s${it.id}" }) { dto ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(8.dp)) {
                                Text("TPH ${dto.notph} - Blok ${dto.fieldcode} (${dto.afdeling})")
                                Text("Lokasi: ${dto.location.orEmpty()}")
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // A null bjr goes in as 0.0, and a null location as "", which
                                    // fillForm turns into 0.0, 0.0.
                                    OutlinedButton(onClick = {
                                        reset()
                                        editingServerId.value = dto.id
                                        fillForm(dto.notph.orEmpty(), dto.fcba.orEmpty(), dto.ancakno.orEmpty(),
                                            dto.tahuntanam.orEmpty(), dto.luas, dto.bjr ?: 0.0, dto.typetph.orEmpty(), dto.status,
                                            dto.fieldcode.orEmpty(), dto.afdeling.orEmpty(), dto.location.orEmpty(),
                                            inputTph, formFcba, inputAncak, inputTahunTanam, inputHa, inputBjr, selectedTypeTph,
                                            inputStatus, autoBlok, autoAfdeling, selectedLatitude, selectedLongitude)
                                        selectedTab.intValue = 1
                                    }) { Text("Edit") }
                                    OutlinedButton(onClick = {
                                        scope.launch {
                                            deleteTphOnServer(dto, context, isLoadingList, api, editingServerId, editingLocalId,
                                                inputTph, sessionFcba, formFcba, inputAncak, inputTahunTanam, inputHa, inputBjr,
                                                selectedTypeTph, inputStatus, autoBlok, autoAfdeling, selectedLatitude,
                                                selectedLongitude, locationMessage, scope, sessionStore, listError, localTphList,
                                                sessionAfdeling, username, tphList)
                                        }
                                    }) { Text("Hapus Server") }
                                }
                            }
                        }
                    }
                }
            } else {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        when {
                            // When both ids are set the server id wins, then the local id;
                            // otherwise the form is for a new TPH.
                            editingServerId.value != null -> "Edit TPH server #${editingServerId.value}"
                            editingLocalId.value != null -> "Edit TPH lokal"
                            else -> "TPH baru"
                        }
                    )
                    OutlinedTextField(inputTph.value, { inputTph.value = it }, label = { Text("No TPH") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(formFcba.value, { formFcba.value = it }, label = { Text("Estate (FCBA)") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(inputAncak.value, { inputAncak.value = it }, label = { Text("No Ancak") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(inputTahunTanam.value, { inputTahunTanam.value = it }, label = { Text("Tahun Tanam") }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(inputHa.value, { inputHa.value = it }, label = { Text("Luas (Ha)") }, modifier = Modifier.weight(1f))
                        OutlinedTextField(inputBjr.value, { inputBjr.value = it }, label = { Text("BJR") }, modifier = Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(selectedTypeTph.value, { selectedTypeTph.value = it }, label = { Text("Tipe TPH") }, modifier = Modifier.weight(1f))
                        OutlinedTextField(inputStatus.value, { inputStatus.value = it }, label = { Text("Status") }, modifier = Modifier.weight(1f))
                    }
                    Text("Blok: ${autoBlok.value.ifBlank { "-" }}   Afdeling: ${autoAfdeling.value.ifBlank { "-" }}")
                    // "%.6f" uses the default locale, so the decimal separator follows the device
                    // language.
                    Text(
                        if (isLocationLoading.value) "Mencari sinyal GPS..."
                        else "GPS: ${"%.6f".format(currentLatitude.doubleValue)}, ${"%.6f".format(currentLongitude.doubleValue)}"
                    )
                    // Shown raw; 0.0, 0.0 means no position has been picked yet.
                    Text("Lokasi TPH: ${selectedLatitude.doubleValue}, ${selectedLongitude.doubleValue}")
                    if (locationMessage.value.isNotBlank()) Text(locationMessage.value)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Copies the current fix into the TPH position, then looks it up in the
                        // cached blocks. When no block matches, autoBlok and autoAfdeling keep
                        // their earlier values while the coordinates change.
                        OutlinedButton(enabled = !isLocationLoading.value, onClick = {
                            selectedLatitude.doubleValue = currentLatitude.doubleValue
                            selectedLongitude.doubleValue = currentLongitude.doubleValue
                            val block = TphLocalStore.findBlockForLocation(currentLatitude.doubleValue, currentLongitude.doubleValue, cachedBlocks.value)
                            if (block != null) {
                                autoBlok.value = block.fieldcode
                                autoAfdeling.value = block.afdeling
                                // A block with a blank estate leaves formFcba as it is.
                                if (block.fcba.isNotBlank()) formFcba.value = block.fcba
                                locationMessage.value = "Lokasi di blok ${block.fieldcode} (${block.afdeling})."
                            } else {
                                locationMessage.value = "Lokasi di luar blok yang tersimpan."
                            }
                        }) { Text("Gunakan Lokasi GPS") }
                        OutlinedButton(onClick = reset) { Text("Reset") }
                    }
                    Button(
                        enabled = !isSavingForm.value,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            when {
                                // Checks run in order and stop at the first failure. The block
                                // must come from a GPS match inside a cached block or from an
                                // edited row.
                                inputTph.value.isBlank() -> Toast.makeText(context, "No TPH wajib diisi.", Toast.LENGTH_SHORT).show()
                                autoBlok.value.isBlank() -> Toast.makeText(context, "Blok belum terisi, ambil lokasi GPS di dalam blok.", Toast.LENGTH_SHORT).show()
                                else -> scope.launch {
                                    // Commas become dots before parsing, so "1,5" gives 1.5. An
                                    // unparsable area goes in as null and an unparsable BJR as
                                    // 0.0.
                                    saveTphForm(
                                        inputHa.value.replace(',', '.').toDoubleOrNull(), inputBjr.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                                        context, isSavingForm, inputStatus, formFcba, sessionFcba, selectedLatitude, selectedLongitude,
                                        editingServerId, inputTph, autoBlok, inputAncak, autoAfdeling, selectedTypeTph, inputTahunTanam,
                                        username, api, editingLocalId, inputHa, inputBjr, locationMessage, selectedTab, scope,
                                        sessionStore, isLoadingList, listError, localTphList, sessionAfdeling, tphList
                                    )
                                }
                            }
                        }
                    ) { Text(if (isSavingForm.value) "Menyimpan..." else "Simpan") }
                }
            }
        }
    }
}

/**
 * The type given to a new form, and to an edited row whose type is blank.
 */
private const val DEFAULT_TYPE_TPH = "NORMAL"

/** Empties the form back to a new TPH for the session estate. */
fun resetForm(
    editingLocalId: MutableState<Long?>,
    editingServerId: MutableState<Long?>,
    inputTph: MutableState<String>,
    sessionFcba: MutableState<String>,
    formFcba: MutableState<String>,
    inputAncak: MutableState<String>,
    inputTahunTanam: MutableState<String>,
    inputHa: MutableState<String>,
    inputBjr: MutableState<String>,
    selectedTypeTph: MutableState<String>,
    inputStatus: MutableState<String>,
    autoBlok: MutableState<String>,
    autoAfdeling: MutableState<String>,
    selectedLatitude: MutableDoubleState,
    selectedLongitude: MutableDoubleState,
    locationMessage: MutableState<String>
) {
    editingLocalId.value = null
    editingServerId.value = null
    inputTph.value = ""
    // The estate goes back to the session's estate, not to blank.
    formFcba.value = sessionFcba.value
    inputAncak.value = ""
    inputTahunTanam.value = ""
    inputHa.value = ""
    inputBjr.value = ""
    selectedTypeTph.value = DEFAULT_TYPE_TPH
    inputStatus.value = "Y"
    autoBlok.value = ""
    autoAfdeling.value = ""
    // Zero coordinates stand for "no position chosen", as shown in the form.
    selectedLatitude.doubleValue = 0.0
    selectedLongitude.doubleValue = 0.0
    locationMessage.value = ""
}

/**
 * Copies a stored row into the form states. It leaves the editing ids and locationMessage alone,
 * so callers set the id themselves after reset.
 */
private fun fillForm(
    notph: String, fcba: String, ancakno: String, tahuntanam: String, ha: Double?, bjr: Double, typetph: String,
    status: String?, fieldcode: String, afdeling: String, location: String,
    inputTph: MutableState<String>, formFcba: MutableState<String>, inputAncak: MutableState<String>,
    inputTahunTanam: MutableState<String>, inputHa: MutableState<String>, inputBjr: MutableState<String>,
    selectedTypeTph: MutableState<String>, inputStatus: MutableState<String>, autoBlok: MutableState<String>,
    autoAfdeling: MutableState<String>, selectedLatitude: MutableDoubleState, selectedLongitude: MutableDoubleState
) {
    inputTph.value = notph
    formFcba.value = fcba
    inputAncak.value = ancakno
    inputTahunTanam.value = tahuntanam
    // A null area shows as empty. BJR always shows as number text, so 0.0 shows as "0.0".
    inputHa.value = ha?.toString().orEmpty()
    inputBjr.value = bjr.toString()
    // A blank type falls back to the default, and a null or blank status to "Y".
    selectedTypeTph.value = typetph.ifBlank { DEFAULT_TYPE_TPH }
    inputStatus.value = status.orEmpty().ifBlank { "Y" }
    autoBlok.value = fieldcode
    autoAfdeling.value = afdeling
    // The location is read as "lat, lng": split on commas, trimmed and parsed, so "-0.5, 101.4"
    // gives -0.5 and 101.4. A missing or unparsable part becomes 0.0, and "" gives 0.0, 0.0.
    val parts = location.split(',').map { it.trim().toDoubleOrNull() }
    selectedLatitude.doubleValue = parts.getOrNull(0) ?: 0.0
    selectedLongitude.doubleValue = parts.getOrNull(1) ?: 0.0
}

/**
 * Reads the session scope, then the local TPH rows and the cached server TPHs of the estate (and
 * afdeling, when the session has one) into the lists.
 */
fun loadLocalCachedTph(
    scope: CoroutineScope,
    context: Context,
    sessionStore: SessionStore,
    isLoadingList: MutableState<Boolean>,
    listError: MutableState<String>,
    localTphList: MutableState<List<LocalTphItem>>,
    sessionFcba: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    username: MutableState<String>,
    formFcba: MutableState<String>,
    tphList: MutableState<List<TphDto>>
) {
    // Launches and returns at once, so a suspend caller does not wait for the lists. The loading
    // flag covers only this coroutine.
    scope.launch {
        isLoadingList.value = true
        try {
            // Each session flow is read once, so later session changes are seen only on the next
            // load.
            sessionFcba.value = sessionStore.fcbaFlow.first().orEmpty()
            sessionAfdeling.value = sessionStore.afdelingFlow.first().orEmpty()
            username.value = sessionStore.usernameFlow.first().orEmpty()
            // Only a blank estate is filled, so an estate already typed or matched keeps its value
            // across reloads.
            if (formFcba.value.isBlank()) formFcba.value = sessionFcba.value
            localTphList.value = TphLocalStore.loadLocalTphs(context)
            val fcba = sessionFcba.value
            val afd = sessionAfdeling.value
            // The cache is read on IO. Only ids above zero pass, so local rows with negative ids
            // appear in the local list only. Estate and afdeling compare ignoring case, and each
            // check is skipped when the session value is blank.
            tphList.value = withContext(Dispatchers.IO) { readCurrentTphs(context) }.filter {
                it.id > 0 && (fcba.isBlank() || it.fcba.equals(fcba, ignoreCase = true)) &&
                    (afd.isBlank() || it.afdeling.equals(afd, ignoreCase = true))
            }
            listError.value = ""
        } catch (e: Exception) {
            // Any failure lands here, including a failed session read. Lists not yet replaced keep
            // their previous values.
            listError.value = "Gagal memuat data TPH: ${e.localizedMessage}"
        } finally {
            isLoadingList.value = false
        }
    }
}

/** Replaces the cached TPHs of the estate with the server's, keeping local (negative id) rows. */
private suspend fun fetchTphFromServer(
    context: Context,
    api: ApiService,
    fcba: String,
    afdeling: String,
    listError: MutableState<String>
) {
    // Only non-blank values are sent as query parameters.
    val params = buildMap {
        if (fcba.isNotBlank()) put("fcba", fcba)
        if (afdeling.isNotBlank()) put("afdeling", afdeling)
    }
    // A thrown exception, such as no network, becomes null and is handled as a failure below.
    val response = runCatching { fetchTphResponse(api, params) }.getOrNull()
    val fresh = response?.body()?.data
    // On any failure the cache is left unchanged.
    if (response == null || !response.isSuccessful || fresh == null) {
        listError.value = "Gagal mengambil data TPH dari server."
        return
    }
    withContext(Dispatchers.IO) {
        // Keeps every negative-id row, and any other row that is missing from the response and
        // outside the fetched scope. For example, with estate "E1" and a blank afdeling: cached id
        // -3 stays, id 7 of another estate stays, id 5 of E1 missing from the response is dropped,
        // and id 9 in the response is replaced by its fresh copy.
        val kept = readCurrentTphs(context).filter { dto ->
            dto.id < 0 || fresh.none { it.id == dto.id } && !(dto.fcba.equals(fcba, ignoreCase = true) &&
                (afdeling.isBlank() || dto.afdeling.equals(afdeling, ignoreCase = true)))
        }
        // Fresh server rows are written first, followed by the kept rows.
        writeTphCache(context, fresh + kept)
    }
    // Runs after withContext returns, back on the caller's context.
    Toast.makeText(context, "${fresh.size} TPH diambil dari server.", Toast.LENGTH_SHORT).show()
}

/**
 * Returning the raw Response means HTTP error codes arrive as values, not exceptions.
 */
private suspend fun fetchTphResponse(
    api: ApiService,
    params: Map<String, @JvmSuppressWildcards String>
): retrofit2.Response<ApiEnvelope<List<TphDto>>> {
    return api.getTphs(params)
}

/**
 * The Boolean is passed straight through from syncSingleTph, with no retry or extra handling.
 */
private suspend fun syncNewTphItem(context: Context, api: ApiService, newItem: LocalTphItem): Boolean {
    return TphLocalStore.syncSingleTph(context, api, newItem)
}

private suspend fun syncPendingAndReload(
    context: Context,
    api: ApiService,
    scope: CoroutineScope,
    sessionStore: SessionStore,
    isSavingForm: MutableState<Boolean>,
    isLoadingList: MutableState<Boolean>,
    listError: MutableState<String>,
    localTphList: MutableState<List<LocalTphItem>>,
    sessionFcba: MutableState<String>,
    sessionAfdeling: MutableState<String>,
    username: MutableState<String>,
    formFcba: MutableState<String>,
    tphList: MutableState<List<TphDto>>
) {
    // Raised before the sync, so Sinkronkan and Save stay disabled while it runs.
    isSavingForm.value = true
    Toast.makeText(context, "Sinkronisasi sedang berjalan...", Toast.LENGTH_SHORT).show()
    // Only the sync runs on the IO dispatcher; the toasts and state writes stay on the caller's
    // context, since Toast needs a Looper thread.
    val success = withContext(Dispatchers.IO) { TphLocalStore.syncPendingLocalTphs(context, api) }
    // Lowered before the result toast, whether or not the sync succeeded.
    isSavingForm.value = false
    if (success) {
        Toast.makeText(context, "Semua data lokal berhasil disinkronkan!", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Beberapa data lokal gagal disinkronkan. Periksa internet.", Toast.LENGTH_LONG).show()
    }
    // Reloads whether or not the sync succeeded, so the list shows both the items that synced and
    // those still pending.
    loadLocalCachedTph(
        scope = scope,
        context = context,
        sessionStore = sessionStore,
        isLoadingList = isLoadingList,
        listError = listError,
        localTphList = localTphList,
        sessionFcba = sessionFcba,
        sessionAfdeling = sessionAfdeling,
        username = username,
        formFcba = formFcba,
        tphList = tphList
    )
}

/**
 * HTTP error codes come back in the Response rather than being thrown, so callers must check it.
 */
private suspend fun updateTphRemote(api: ApiService, serverId: Long, request: TphUpdateRequest): Response<ResponseBody> {
    return api.updateTph(serverId, request)
}

/**
 * The upsert's outcome is ignored; the returned Result comes only from removing the mirror.
 */
private suspend fun upsertAndRemoveLocalMirror(
    context: Context,
    dto: TphDto,
    serverId: Long
): Result<Unit> {
    TphLocalStore.upsertCachedRemoteTph(context, dto)
    return TphLocalStore.removeLocalMirror(context, serverId)
}

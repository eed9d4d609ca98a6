/*
 * Shows harvest TPH pins on one map, coloured by how much of each pin's harvest was transported,
 * and can route to a pin over the road lines. All screen state lives in remembered Compose states
 * around a single long-lived MapView, and each DisposableEffect adds its overlays, listeners or
 * sensor to that view and removes them again when its keys change. Data flows from sync(), which
 * runs cekDoketScreenLoadAndSyncData or CekDoketInitialSync. The first builds the model from local
 * stores, syncs each date and afdeling key, then builds it again with buildCekDoketModel. A new
 * model rebuilds the road, block and pin overlays, and a tap on a pin in HarvestTphOverlay sets
 * selectedPoint, whose card can start loadCekDoketRoute. GPS fixes drive the blue dot, the label
 * radius and the remaining route distance.
 */
package com.smart.harvestingapp.ui.home

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.view.MotionEvent
import kotlin.math.cos
import kotlin.math.sqrt
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.panen.PanenLocalStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** Radius (m) around the user inside which TPH labels are shown. */
private const val CEK_DOKET_RADIUS_M = 300.0

/**
 * The first entry keeps every pin; any other entry must equal a point's statusText exactly, which
 * buildCekDoketModel sets from the same three words.
 */
private val CEK_DOKET_STATUSES = listOf("Semua", "Selesai", "Selisih", "Belum Diangkut")

/** Esri World Imagery tiles (z/y/x order). */
private val SATELLITE_WORLD = object : OnlineTileSourceBase("Satelit World", 0, 19, 256, "",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/")) {
    // Zoom, row and column are appended to the single base URL from the constructor with no file
    // extension; the constructor also fixes zoom 0 to 19 and 256 px tiles.
    override fun getTileURLString(i: Long) = "$baseUrl${MapTileIndex.getZoom(i)}/${MapTileIndex.getY(i)}/${MapTileIndex.getX(i)}"
}

/**
 * Cek Doket: TPH pins of the chosen estate, afdeling and dates coloured by how much of the harvest
 * was transported (Selesai / Selisih / Belum Diangkut); a pin shows its harvest records and can be
 * routed to over the road network.
 */
@Composable
fun CekDoketScreen(sessionStore: SessionStore, api: ApiService, onBack: () -> Unit) {
    CekDoketScreenContent(sessionStore, api, onBack)
}

/**
 * Every state below is held by remember, so it lives through recompositions but starts over
 * whenever this composable leaves and re-enters composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CekDoketScreenContent(sessionStore: SessionStore, api: ApiService, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Taken once as ISO yyyy-MM-dd when first composed; a screen left open past midnight keeps the
    // old day as its default range.
    val today = remember { LocalDate.now().toString() }
    val sessionFcba = remember { mutableStateOf("") }
    val sessionAfdeling = remember { mutableStateOf("") }
    val userLevel = remember { mutableStateOf("") }
    // Starts true so the progress bar shows until the first local build of the model is done.
    val isLoading = remember { mutableStateOf(true) }
    val isBackgroundLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loadingMessage = remember { mutableStateOf("") }
    val backgroundLoadingMessage = remember { mutableStateOf("") }
    val selectedKebun = remember { mutableStateOf("") }
    val selectedAfdeling = remember { mutableStateOf("") }
    val selectedStatus = remember { mutableStateOf("Semua") }
    val startDate = remember { mutableStateOf(today) }
    val endDate = remember { mutableStateOf(today) }
    // Holds "date|estate|afdeling" keys already synced; a non-forced sync skips them, and they
    // stay for as long as the screen is composed.
    val syncedKeys = remember { mutableStateOf(emptySet<String>()) }
    val cekDoketModel = remember { mutableStateOf<CekDoketModel?>(null) }
    val afdelingList = remember { mutableStateOf(emptyList<String>()) }
    val baseMap = remember { mutableStateOf(BaseMap.NONE) }
    val showFilter = remember { mutableStateOf(false) }
    val showBaseMap = remember { mutableStateOf(false) }
    val selectedPoint = remember { mutableStateOf<CekDoketTphPoint?>(null) }
    val lastLocation = remember { mutableStateOf<android.location.Location?>(null) }
    // Any touch on the map sets this to false (see the touch listener below); it is passed to the
    // location listener.
    val autoFollowLocation = remember { mutableStateOf(true) }
    val mapRotation = remember { mutableFloatStateOf(0f) }
    val activeRoutePoints = remember { mutableStateOf(emptyList<GeoPoint>()) }
    val activeRouteTarget = remember { mutableStateOf<GeoPoint?>(null) }
    val routeWaypoints = remember { mutableStateOf(emptyList<GeoPoint>()) }
    // Cleared here only by the close-route card; it is otherwise handed to loadCekDoketRoute.
    val lockedRouteStartPoint = remember { mutableStateOf<GeoPoint?>(null) }
    val remainingRouteDistanceMeters = remember { mutableStateOf<Double?>(null) }
    val isAutoRerouting = remember { mutableStateOf(false) }
    // Passed with isAutoRerouting to loadCekDoketRoute; 0 means no reroute time has been recorded
    // yet.
    val lastAutoRerouteAt = remember { mutableLongStateOf(0L) }
    val isRouteLoading = remember { mutableStateOf(false) }
    val isRouteEditing = remember { mutableStateOf(false) }

    // Created once and handed to AndroidView as-is, so overlays that the effects add and remove
    // always act on the view on screen.
    val mapView = remember {
        MapView(context).apply {
            // Tiles are fetched only for a chosen base map; the overlays are the map.
            setUseDataConnection(false)
            setMultiTouchControls(true)
            // Starting zoom and centre hold only until a model or a GPS fix moves the map.
            controller.setZoom(15.0)
            controller.setCenter(GeoPoint(0.0, 0.0))
        }
    }

    // With force the CekDoketInitialSync object runs in this coroutine; otherwise
    // cekDoketScreenLoadAndSyncData runs with forceSync false, so only keys not yet in syncedKeys
    // are fetched. afdelingList.value is read when sync is called, not when the work runs.
    fun sync(force: Boolean) = scope.launch {
        CekDoketInitialSync(context, api, sessionStore, afdelingList.value, sessionFcba, isLoading, isBackgroundLoading, error,
            loadingMessage, userLevel, selectedAfdeling, selectedStatus, selectedKebun, sessionAfdeling, cekDoketModel,
            backgroundLoadingMessage, startDate, endDate, syncedKeys).let { if (force) it(this) else
            cekDoketScreenLoadAndSyncData(context, api, sessionStore, afdelingList.value, sessionFcba, isLoading, isBackgroundLoading,
                error, loadingMessage, userLevel, selectedAfdeling, selectedStatus, selectedKebun, sessionAfdeling, cekDoketModel,
                backgroundLoadingMessage, startDate, endDate, syncedKeys, false) }
    }

    // Runs once. The estate has to be set before its afdelings are read, and the list filled
    // before sync(true), since sync passes that list as the afdelings used when none is selected.
    LaunchedEffect(Unit) {
        selectedKebun.value = sessionStore.fcbaFlow.first()?.trim().orEmpty()
        selectedAfdeling.value = sessionStore.afdelingFlow.first()?.trim().orEmpty()
        afdelingList.value = cekDoketAfdelings(context, selectedKebun.value)
        sync(true)
    }

    // Map content: roads, blocks, TPH pins. Rebuilt whenever the model changes.
    DisposableEffect(cekDoketModel.value) {
        // Without a model there is nothing to draw and nothing to remove on disposal.
        val m = cekDoketModel.value ?: return@DisposableEffect CekDoketNoMapContentDisposable()
        val density = context.resources.displayMetrics.density
        val layers = buildList<Overlay> {
            m.roads.forEach { road ->
                add(Polyline(mapView).apply { setPoints(road.points); outlinePaint.color = 0xFF92400E.toInt(); outlinePaint.strokeWidth = 3f * density })
            }
            add(BlocksOverlay(m.blocks, m.scope))
            // The location lambda is read on every draw, so labels follow GPS without rebuilding
            // this overlay; a tap on a pin or card sets selectedPoint and opens the bottom card.
            add(HarvestTphOverlay(m.tphPoints, CEK_DOKET_RADIUS_M, { lastLocation.value }, density) { selectedPoint.value = it })
        }
        // Inserted at index 0 so they are drawn first, under the route, radius and blue dot
        // overlays that are appended at the end.
        mapView.overlays.addAll(0, layers)
        (m.tphPoints.firstOrNull()?.point ?: m.blocks.firstOrNull()?.center)
            ?.let { if (lastLocation.value == null) mapView.controller.setCenter(it) }
        mapView.invalidate()
        // Removes exactly these instances, so the old model's layers are gone before the next
        // model's are inserted.
        onDispose { mapView.overlays.removeAll(layers) }
    }

    // Base map: none, OpenStreetMap or satellite tiles.
    DisposableEffect(baseMap.value) {
        // NONE turns off both the tiles overlay and the data connection, so no tiles are fetched;
        // any other choice turns both on, with MAPNIK for OSM and the satellite source otherwise.
        mapView.overlayManager.tilesOverlay.isEnabled = baseMap.value != BaseMap.NONE
        mapView.setUseDataConnection(baseMap.value != BaseMap.NONE)
        if (baseMap.value != BaseMap.NONE) mapView.setTileSource(if (baseMap.value == BaseMap.OSM) TileSourceFactory.MAPNIK else SATELLITE_WORLD)
        mapView.invalidate()
        // Nothing to undo; the tile settings stay until the next base map change runs this effect
        // again.
        CekDoketBaseMapDisposable()
    }

    // Active route, its waypoints (drag to move) and long press to add one.
    DisposableEffect(activeRoutePoints.value, routeWaypoints.value) {
        // Keyed on the route and the waypoints, so a new waypoint or a recomputed route rebuilds
        // the event overlay, the line and every marker.
        val route = activeRoutePoints.value
        if (route.isEmpty()) return@DisposableEffect CekDoketNoRouteDisposable()
        val layers = buildList<Overlay> {
            // The model is read when the effect runs (an empty model if none), so a model change
            // alone does not update what this receiver holds.
            add(MapEventsOverlay(CekDoketMapEventsReceiver(scope, isRouteEditing, activeRouteTarget, lastLocation,
                activeRoutePoints, routeWaypoints, mapView, cekDoketModel.value ?: CekDoketModel.empty())))
            add(Polyline(mapView).apply { setPoints(route); outlinePaint.color = 0xFF2563EB.toInt(); outlinePaint.strokeWidth = 8f })
            // Each marker gives its own index i to the drag listener, so a drag updates that
            // waypoint and no other.
            routeWaypoints.value.forEachIndexed { i, wp ->
                add(Marker(mapView).apply {
                    position = wp
                    isDraggable = true
                    title = "Titik ${i + 1}"
                    setOnMarkerDragListener(CekDoketMarkerDragListener(scope, activeRouteTarget, lastLocation, routeWaypoints, i,
                        mapView, isRouteEditing, cekDoketModel.value ?: CekDoketModel.empty(), activeRoutePoints))
                })
            }
        }
        // Appended after the map content, so the route line and markers draw above the pins.
        mapView.overlays.addAll(layers)
        mapView.invalidate()
        onDispose { mapView.overlays.removeAll(layers) }
    }

    // Remaining distance along the route follows the GPS fix.
    LaunchedEffect(lastLocation.value, activeRoutePoints.value) {
        // Without a fix the remaining distance keeps its last value.
        val l = lastLocation.value ?: return@LaunchedEffect
        if (activeRoutePoints.value.isNotEmpty())
            // It adds the gap from the fix to its closest point on the route, then the rest of
            // that segment, then every later segment; for a fix 10 m off the second of three 100 m
            // segments at its midpoint, that is 10 + 50 + 100 = 160 m.
            remainingRouteDistanceMeters.value = remainingDistanceAlongRouteMeters(GeoPoint(l.latitude, l.longitude), activeRoutePoints.value)
    }

    // Blue dot, radius and GPS follow.
    DisposableEffect(Unit) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both overlays read lastLocation when they draw, so a new fix needs no rebuild.
        val layers = listOf(RadiusOverlay(CEK_DOKET_RADIUS_M) { lastLocation.value }, BlueDotOverlay { lastLocation.value })
        val listener = CekDoketLocationListener(mapView, lastLocation, autoFollowLocation)
        mapView.overlays.addAll(layers)
        // Updates at most every 1000 ms with no minimum distance; if the request throws, for
        // example without location permission, the failure is only logged and the map works
        // without GPS.
        runCatching {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        }.onFailure { Log.w("CekDoket", "no location updates", it) }
        // removeUpdates is called even when the request failed.
        onDispose { lm.removeUpdates(listener); mapView.overlays.removeAll(layers) }
    }

    // Compass rotation.
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // On a device without a rotation vector sensor no listener is registered and mapRotation
        // stays 0.
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return@DisposableEffect CekDoketNoCompassDisposable()
        val listener = CekDoketOrientationListener(mapView, mapRotation)
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        onDispose { sm.unregisterListener(listener) }
    }

    // Rotation read back from the map; the map view follows the screen's lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: the map view is resumed and paused with it, and the rotation
    // observer overlay is added for that owner; all of these are handed to
    // CekDoketMapViewDisposable.
    DisposableEffect(lifecycleOwner) {
        val rotationObserver = CekDoketRotationObserver(mapRotation)
        mapView.overlays.add(rotationObserver)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CekDoketMapViewDisposable(lifecycleOwner, observer, this, mapView, rotationObserver)
    }

    // A manual pan stops the follow.
    DisposableEffect(Unit) {
        // Any touch on the map, tap and pinch included, turns follow off; returning false lets the
        // map still handle the event.
        mapView.setOnTouchListener { _, _ -> autoFollowLocation.value = false; false }
        CekDoketMapTouchDisposable(this, mapView)
    }

    DisposableEffect(selectedKebun.value, selectedAfdeling.value) { CekDoketDebugDisposable(selectedKebun.value, selectedAfdeling.value) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsCekDoketScreenKt.title,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsCekDoketScreenKt.backIcon) },
                actions = { IconButton(onClick = { sync(true) }, content = ComposableSingletonsCekDoketScreenKt.syncIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = androidx.compose.ui.graphics.Color(0xFF1B5E20))
            )
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The factory returns the remembered view, so every recomposition shows the same
            // MapView.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
            Column(Modifier.align(Alignment.TopStart).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The foreground message shows while local data loads, the background one while
                // keys are synced.
                if (isBackgroundLoading.value || isLoading.value) {
                    LinearProgressIndicator()
                    Text(if (isLoading.value) loadingMessage.value else backgroundLoadingMessage.value)
                }
                error.value?.let { Text(it, color = androidx.compose.ui.graphics.Color.Red) }
                val m = cekDoketModel.value
                Text("${selectedKebun.value} ${selectedAfdeling.value.ifBlank { "Semua Afdeling" }} ${startDate.value} s/d ${endDate.value}")
                // Counts pins after the status filter, since the model only holds points that
                // passed it.
                Text("TPH: ${m?.tphPoints?.size ?: 0}  Status: ${selectedStatus.value}")
                // Appears only once a route exists and a fix has set the remaining distance.
                remainingRouteDistanceMeters.value?.let { Text("Sisa jarak: ${it.toInt()} m  Titik: ${routeWaypoints.value.size}") }
                if (isRouteLoading.value) Text("Menghitung rute...")
                Card(content = ComposableSingletonsCekDoketScreenKt.statusLegend)
            }
            Column(Modifier.align(Alignment.TopEnd).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SmallFloatingActionButton(onClick = { showFilter.value = true }, content = ComposableSingletonsCekDoketScreenKt.filterIcon)
                SmallFloatingActionButton(onClick = { mapView.controller.zoomIn() }, content = ComposableSingletonsCekDoketScreenKt.zoomInIcon)
                SmallFloatingActionButton(onClick = { mapView.controller.zoomOut() }, content = ComposableSingletonsCekDoketScreenKt.zoomOutIcon)
                Box {
                    SmallFloatingActionButton(onClick = { showBaseMap.value = true }, content = ComposableSingletonsCekDoketScreenKt.baseMapIcon)
                    DropdownMenu(showBaseMap.value, { showBaseMap.value = false }) {
                        listOf(BaseMap.NONE to ComposableSingletonsCekDoketScreenKt.noBaseMapLabel,
                            BaseMap.OSM to ComposableSingletonsCekDoketScreenKt.osmLabel,
                            BaseMap.SATELLITE to ComposableSingletonsCekDoketScreenKt.satelliteLabel).forEach { (b, label) ->
                            DropdownMenuItem(text = label, onClick = { baseMap.value = b; showBaseMap.value = false })
                        }
                    }
                }
            }
            // Closing clears every route state together, so the next route starts with no target,
            // waypoints, locked start or distance.
            if (activeRoutePoints.value.isNotEmpty()) {
                Card(onClick = {
                    activeRoutePoints.value = emptyList(); activeRouteTarget.value = null; routeWaypoints.value = emptyList()
                    lockedRouteStartPoint.value = null; remainingRouteDistanceMeters.value = null
                }, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color(0xFFDC2626)),
                    content = ComposableSingletonsCekDoketScreenKt.closeRouteLabel)
            }
            selectedPoint.value?.let { p ->
                Card(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)) {
                    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("TPH ${p.notph} Blok ${p.fieldcode} (${p.section}): ${p.statusText}", Modifier.weight(1f))
                            IconButton(onClick = { selectedPoint.value = null }, content = ComposableSingletonsCekDoketScreenKt.pointCloseIcon)
                        }
                        // The employee name falls back to the code; output is shown as its raw
                        // string.
                        p.harvests.forEach { h -> Text("${h.nodokumen.orEmpty()} · ${h.tanggal.orEmpty()} · ${h.nama_karyawan ?: h.kode_karyawan.orEmpty()} · ${h.output.orEmpty()} jjg") }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Disabled while a route is being computed, so a second press cannot
                            // start another computation alongside it.
                            Button(enabled = !isRouteLoading.value, onClick = {
                                val l = lastLocation.value
                                if (l == null) {
                                    Toast.makeText(context, "Lokasi belum tersedia", Toast.LENGTH_SHORT).show()
                                } else {
                                    // Set before launching; isRouteLoading is handed to
                                    // loadCekDoketRoute.
                                    isRouteLoading.value = true
                                    scope.launch {
                                        // The route runs from the last GPS fix to the pin; the
                                        // lambda clears selectedPoint and so closes this card.
                                        loadCekDoketRoute(GeoPoint(l.latitude, l.longitude), p.point, { selectedPoint.value = null }, mapView, context,
                                            cekDoketModel.value ?: CekDoketModel.empty(), activeRoutePoints, activeRouteTarget, routeWaypoints,
                                            lockedRouteStartPoint, remainingRouteDistanceMeters, isAutoRerouting, lastAutoRerouteAt, isRouteLoading)
                                    }
                                }
                            }) { Text("Rute ke TPH") }
                            OutlinedButton(onClick = { selectedPoint.value = null }, content = ComposableSingletonsCekDoketScreenKt.pointCloseLabel)
                        }
                    }
                }
            }
        }
    }

    // afdMenu and statusMenu are remembered inside this branch, so both start closed each time the
    // dialog opens.
    if (showFilter.value) {
        val afdMenu = remember { mutableStateOf(false) }
        val statusMenu = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showFilter.value = false },
            title = { Text("Filter") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Typed freely; the afdeling list for a new estate is read only when the
                    // filter is applied.
                    OutlinedTextField(selectedKebun.value, { selectedKebun.value = it }, label = { Text("Estate") })
                    Box {
                        OutlinedButton(onClick = { afdMenu.value = true }) { Text("Afdeling: ${selectedAfdeling.value.ifBlank { "Semua" }}") }
                        DropdownMenu(afdMenu.value, { afdMenu.value = false }) {
                            // A blank afdeling means all: the load then uses the whole
                            // afdelingList.
                            DropdownMenuItem(text = ComposableSingletonsCekDoketScreenKt.allAfdelingItem, onClick = { selectedAfdeling.value = ""; afdMenu.value = false })
                            afdelingList.value.forEach { a -> DropdownMenuItem(text = { Text(a) }, onClick = { selectedAfdeling.value = a; afdMenu.value = false }) }
                        }
                    }
                    Box {
                        OutlinedButton(onClick = { statusMenu.value = true }) { Text("Status: ${selectedStatus.value}") }
                        DropdownMenu(statusMenu.value, { statusMenu.value = false }) {
                            CEK_DOKET_STATUSES.forEach { s -> DropdownMenuItem(text = { Text(s) }, onClick = { selectedStatus.value = s; statusMenu.value = false }) }
                        }
                    }
                    // Both dates are trimmed and parsed with LocalDate.parse on load; text that
                    // does not parse gives "Tanggal tidak valid" and no dates.
                    OutlinedTextField(startDate.value, { startDate.value = it }, label = { Text("Dari (yyyy-MM-dd)") })
                    OutlinedTextField(endDate.value, { endDate.value = it }, label = { Text("Sampai (yyyy-MM-dd)") })
                }
            },
            confirmButton = {
                Button(onClick = {
                    showFilter.value = false
                    selectedPoint.value = null
                    scope.launch { afdelingList.value = cekDoketAfdelings(context, selectedKebun.value); sync(false) }
                }, content = ComposableSingletonsCekDoketScreenKt.applyFilterLabel)
            },
            dismissButton = {
                IconButton(onClick = { showFilter.value = false }, content = ComposableSingletonsCekDoketScreenKt.filterCloseIcon,
                    colors = androidx.compose.material3.IconButtonDefaults.iconButtonColors(containerColor = androidx.compose.ui.graphics.Color(0xFF6B7280)))
            }
        )
    }
}

/** Afdelings of the estate's cached TPHs (sync_cache/tph.json). */
private suspend fun cekDoketAfdelings(context: Context, kebun: String): List<String> = withContext(Dispatchers.IO) {
    // Keeps cached points whose normalized estate equals the normalized choice, takes their
    // trimmed non-empty sections, then removes duplicates and sorts them alphabetically.
    parseTphPointsStream(context, MapScope(emptySet())).filter { normalizeFcba(it.fcba.orEmpty()) == normalizeFcba(kebun) }
        .mapNotNull { it.section?.trim()?.takeIf { s -> s.isNotEmpty() } }.distinct().sorted()
}

/**
 * Shows what is stored locally first, then syncs harvest and transport rows of every day and
 * afdeling in the filter (all of them when forceSync, else only those not synced yet) and shows
 * the result.
 */
internal suspend fun cekDoketScreenLoadAndSyncData(
    context: Context, api: ApiService, sessionStore: SessionStore, finalAfdelingList: List<String>,
    sessionFcba: MutableState<String>, isLoading: MutableState<Boolean>, isBackgroundLoading: MutableState<Boolean>,
    error: MutableState<String?>, loadingMessage: MutableState<String>, userLevel: MutableState<String>,
    selectedAfdeling: MutableState<String>, selectedStatus: MutableState<String>, selectedKebun: MutableState<String>,
    sessionAfdeling: MutableState<String>, cekDoketModel: MutableState<CekDoketModel?>, backgroundLoadingMessage: MutableState<String>,
    startDate: MutableState<String>, endDate: MutableState<String>, syncedKeys: MutableState<Set<String>>, forceSync: Boolean
): Unit = coroutineScope {
    // The session is read again on every call; a blank estate falls back to the session's estate.
    sessionFcba.value = sessionStore.fcbaFlow.first()?.trim().orEmpty()
    sessionAfdeling.value = sessionStore.afdelingFlow.first()?.trim().orEmpty()
    userLevel.value = sessionStore.levelFlow.first()?.trim().orEmpty()
    if (selectedKebun.value.isBlank()) selectedKebun.value = sessionFcba.value
    error.value = null
    // A chosen afdeling narrows the load to that one; otherwise the list passed in is used.
    val afds = selectedAfdeling.value.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: finalAfdelingList
    // Start equal to end gives one day; start after end gives an empty list with no error, so
    // nothing shows or syncs.
    val dates = runCatching {
        generateSequence(LocalDate.parse(startDate.value.trim())) { it.plusDays(1) }
            .takeWhile { !it.isAfter(LocalDate.parse(endDate.value.trim())) }.map { it.toString() }.toList()
    }.getOrElse { error.value = "Tanggal tidak valid"; emptyList() }
    // Rebuilds the model from whatever the local stores hold right now, on the IO dispatcher.
    suspend fun show() {
        cekDoketModel.value = withContext(Dispatchers.IO) {
            buildCekDoketModel(context, selectedKebun.value, afds, dates, selectedStatus.value, PanenLocalStore.loadLocalPanen(context),
                PengangkutanLocalStore.loadLocal(context), sessionFcba.value, sessionAfdeling.value)
        }
    }
    // Local data is shown first and the foreground bar is cleared before the slower network sync
    // begins.
    isLoading.value = true
    loadingMessage.value = "Memuat data lokal..."
    show()
    isLoading.value = false
    isBackgroundLoading.value = true
    try {
        // An empty afdeling list becomes one "" pass, so an estate-wide sync still runs; 3 days
        // and 2 afdelings give 6 keys.
        for (date in dates) for (afd in afds.ifEmpty { listOf("") }) {
            val key = "$date|${selectedKebun.value}|$afd"
            if (!forceSync && key in syncedKeys.value) continue
            backgroundLoadingMessage.value = "Sinkronisasi $date $afd..."
            reportCekDoketDebug("B", "CekDoketScreen.kt:cekDoketScreenLoadAndSyncData", "[DEBUG] sync", mapOf("key" to key))
            // A failure here leaves the loop for the catch below, so the key is not recorded and
            // later keys are skipped; transport failures are ignored, apart from cancellation, and
            // the key is still recorded.
            CekDoketSyncTasks(context, sessionStore, api, date, afd, selectedKebun, userLevel)(this)
            runCatching { PengangkutanLocalStore.performFullSync(context, sessionStore, api, date, selectedKebun.value, afd, null) }
                .onFailure { if (it is CancellationException) throw it }
            syncedKeys.value += key
        }
        show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Gagal sinkronisasi"
    } finally {
        isBackgroundLoading.value = false
    }
}

/**
 * TPH pins of the scope that have harvest rows in the dates: Belum Diangkut when none of their
 * dokets was transported, Selesai when the transported bunches equal the harvested, else Selisih.
 */
private fun buildCekDoketModel(
    context: Context, kebun: String, afds: List<String>, dates: List<String>, status: String,
    panen: List<HarvestingDto>, angkut: List<PengangkutanDto>, fcba: String, section: String
): CekDoketModel {
    // One (estate, section) pair per afdeling; an empty afdeling list gives an empty pair set.
    val scope = MapScope(afds.map { normalizeFcba(kebun) to normalizeSection(it) }.toSet())
    // A row counts only when its normalized date is one of the range's days and matchesScope
    // accepts its estate and section.
    fun inScope(f: String?, a: String?, ymd: String) = ymd in dates && matchesScope(scope.pairs, normalizeFcba(f.orEmpty()), normalizeSection(a.orEmpty()))
    val harvests = panen.filter { inScope(it.fcba, it.afdeling, PanenLocalStore.normalizeTanggalYmd(it.tanggal, "")) }
    val transports = angkut.filter { inScope(it.fcba, it.afdeling, PengangkutanLocalStore.normalizeTanggalYmd(it.tanggal, "")) }
    // Points with no harvest rows in scope are dropped, so only harvested TPHs get pins.
    val points = parseTphPointsStream(context, scope).mapNotNull { p ->
        val rows = harvests.filter { it.tph?.trim() == p.notph.trim() && it.fieldcode?.trim().equals(p.fieldcode.trim(), true) }
        if (rows.isEmpty()) return@mapNotNull null
        // Blank normalized doket numbers are left out, so transports with a blank number never
        // match a pin.
        val docs = rows.mapNotNull { PanenLocalStore.normalizeDoc(it.nodokumen).ifEmpty { null } }.toSet()
        val harvested = rows.sumOf { it.output?.toDoubleOrNull() ?: 0.0 }
        // A transport row counts totaljanjang when present, else output; text that is not a number
        // counts as 0.
        val transported = transports.filter { PengangkutanLocalStore.normalizeDoc(it.nodokumen) in docs }
            .sumOf { (it.totaljanjang ?: it.output)?.toDoubleOrNull() ?: 0.0 }
        // Harvest 120: transport 0 is Belum Diangkut, 120 is Selesai, and 100 or 130 is Selisih;
        // the comparison is exact equality of doubles.
        val (color, text) = when {
            transported == 0.0 -> 0xFFD32F2F.toInt() to "Belum Diangkut"
            transported == harvested -> 0xFF2E7D32.toInt() to "Selesai"
            else -> 0xFFFBC02D.toInt() to "Selisih"
        }
        // The status filter runs after colouring, so filtered-out pins never reach the map.
        CekDoketTphPoint(p.point, p.label, p.fcba.orEmpty(), p.section.orEmpty(), p.notph, p.fieldcode, color, text, rows, p.typetph)
    }.filter { status == "Semua" || it.statusText == status }
    // Blocks and roads are read with the same scope as the pins.
    return CekDoketModel(scope, parseMapFeaturesStream(context, "maps_blok.json", scope),
        parseMapFeaturesStream(context, "maps_jalan.json", scope), points, fcba, section)
}

/**
 * Logs under one tag with the id first, so lines can be filtered in Logcat.
 */
internal fun reportCekDoketDebug(hypothesisId: String, location: String, message: String, data: Map<String, Any?>) {
    Log.d("CekDoketDbg", "$hypothesisId $location $message $data")
}

/**
 * Plain accessors, each reading or writing one state value.
 */
internal fun cekDoketScreenContentSetLastLocation(state: MutableState<android.location.Location?>, location: android.location.Location) { state.value = location }
internal fun cekDoketScreenContentIsAutoFollow(state: MutableState<Boolean>): Boolean = state.value
internal fun cekDoketScreenContentRouteWaypoints(state: MutableState<List<GeoPoint>>): List<GeoPoint> = state.value
internal fun cekDoketScreenContentSetMapRotation(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun cekDoketScreenSelectedKebun(state: MutableState<String>): String = state.value
internal fun cekDoketScreenUserLevel(state: MutableState<String>): String = state.value

/** Canvas pin overlay untuk titik TPH, label tampil berdasarkan lokasi realtime. */

internal class HarvestTphOverlay(
    val pts: List<CekDoketTphPoint>,
    val r: Double,
    val loc: () -> Location?,
    val d: Float,
    val tap: (CekDoketTphPoint) -> Unit,
) : Overlay() {
    /**
     * Used both to draw labels and to measure them for tap boxes, so both use the same
     * density-scaled text size.
     */
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        textSize = 9f * d
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    /**
     * Slate fill with 0xCC alpha, so the map shows faintly behind each label card.
     */
    private val bgPaint = Paint().apply {
        isAntiAlias = true
        color = 0xCC334155.toInt()
        style = Paint.Style.FILL
    }

    /** Tap pada pin atau card teks → panggil [tap] untuk TPH ini. */
    override fun onSingleTapConfirmed(e: MotionEvent, mv: MapView): Boolean {
        // Without a fix the box centre is 0,0, but then only type 5 cards are tappable, since the
        // others need a location.
        val user = loc()
        val lat0 = user?.latitude ?: 0.0
        val lon0 = user?.longitude ?: 0.0
        // About 111,000 m per degree of latitude. With r = 100 the box half-height is about
        // 0.0009°. The longitude span widens by 1/cos(lat), so at 60° it is about 0.0018°.
        val dLat = r / 111_000.0
        val dLon = r / (111_000.0 * cos(Math.toRadians(lat0)))

        // Every point is projected to screen pixels on each tap.
        pts.forEach { p ->
            val pt = mv.projection.toPixels(p.point, null)
            // Hit-test pin
            val dx = e.x - pt.x; val dy = e.y - pt.y
            // The pin is checked before the card, within 24·d px of the anchor. Points are tested
            // in list order and the first hit consumes the tap.
            if (sqrt(dx * dx + dy * dy) <= 24f * d) {
                tap(p); return true
            }
            // Hit-test card teks (area sentuh sedikit lebih rendah dari card yang digambar)
            val typ = p.typetph?.trim().orEmpty()
            // Any numeric typetph that truncates to 5 counts, so "5.9" is also treated as type 5.
            val isType5 = typ == "5" || typ == "5.0" || (typ.toDoubleOrNull()?.toInt() == 5)
            // Type 5 cards are always tappable. Other cards are tappable only with a known
            // location, inside the degree box and within r metres, matching the visibility rule in
            // draw.
            val inRange = isType5 ||
                (user != null &&
                 kotlin.math.abs(p.point.latitude - lat0) <= dLat &&
                 kotlin.math.abs(p.point.longitude - lon0) <= dLon &&
                 FloatArray(1).also {
                     android.location.Location.distanceBetween(lat0, lon0, p.point.latitude, p.point.longitude, it)
                 }[0] <= r)
            if (inRange) {
                val primary = p.notph.let { if (isType5) it else "TPH: $it" }
                val secondary = p.fieldcode.let { if (isType5) it else "Blok: $it" }
                // The card is as wide as the wider of its two lines.
                val tw = maxOf(textPaint.measureText(primary), textPaint.measureText(secondary))
                val fS = 9f * d; val gap = 2.5f * d; val px = 6f * d; val py = 5f * d
                // With d = 2, bh = 18·2 + 5 + 10·2 = 61 px.
                val bw = tw + px * 2; val bh = fS * 2 + gap + py * 2
                val left = pt.x - bw / 2f; val right = pt.x + bw / 2f
                val bottom = pt.y - 18f * d; val top = pt.y - bh - 18f * d
                // The hit card's bottom is 18·d px above the point while draw puts it at 22·d;
                // with d = 2 that is 36 px against 44 px, so the touch area sits 8 px lower.
                if (RectF(left, top, right, bottom).contains(e.x, e.y)) {
                    tap(p); return true
                }
            }
        }
        // Returning false leaves the tap to other overlays and the map.
        return false
    }

    /**
     * Paints for the pin, outline and dot are made anew for each point on every frame.
     */
    override fun draw(c: Canvas, mv: MapView, shadow: Boolean) {
        // Skipping the shadow pass keeps each pin from being painted twice.
        if (shadow) return
        // Kalkulasi rentang LatLon di luar loop
        val user = loc()
        val userLat = user?.latitude
        val userLon = user?.longitude
        // Without a fix both ranges are 0 and unused, as only type 5 labels show then.
        val latRange = if (userLat != null) r / 111_000.0 else 0.0
        val lonRange = if (userLat != null)
            r / (111_000.0 * cos(Math.toRadians(userLat))) else 0.0

        pts.forEach { p ->
            val pt = mv.projection.toPixels(p.point, null)
            val typ = p.typetph?.trim().orEmpty()
            val isSpecial = typ == "5" || typ == "5.0" || (typ.toDoubleOrNull()?.toInt() == 5)
            val accent = p.statusColor
            // Type 5 pins are always blue, whatever statusColor is.
            val accentFinal = if (isSpecial) 0xFF2563EB.toInt() else accent

            // 1. Gambar pin
            val pinPaint = Paint().apply {
                color = accentFinal
                style = Paint.Style.FILL
                isAntiAlias = true
            }
            val outline = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 1.8f * d
                isAntiAlias = true
            }
            // This r is the pin radius in pixels and shadows the constructor's range r in metres,
            // so the distance check below has to use this.r.
            val r = 10f * d
            val pinCx = pt.x.toFloat()
            // The pin tip sits on the map point and the head centre is r + 6·d px above it.
            val pinCy = pt.y.toFloat() - r - 6f * d
            val pinPath = Path().apply {
                moveTo(pinCx, pt.y.toFloat())
                // The two curves meet at the head top, pinCy − r, which is 26·d px above the
                // point; with d = 2 that is 52 px.
                cubicTo(pinCx - r * 1.5f, pinCy + r * 0.4f, pinCx - r, pinCy - r, pinCx, pinCy - r)
                cubicTo(pinCx + r, pinCy - r, pinCx + r * 1.5f, pinCy + r * 0.4f, pinCx, pt.y.toFloat())
                close()
            }
            c.drawPath(pinPath, pinPaint)
            c.drawPath(pinPath, outline)
            // The inner dot is larger for type 5 pins: 4.5·d px against 3·d px.
            c.drawCircle(pinCx, pinCy, if (isSpecial) 4.5f * d else 3f * d, Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
                isAntiAlias = true
            })

            // 2. Cek Jarak & Gambar Card Teks
            val shouldShowName = if (isSpecial) {
                true
            } else if (userLat != null && userLon != null) {
                val latDiff = kotlin.math.abs(p.point.latitude - userLat)
                val lonDiff = kotlin.math.abs(p.point.longitude - userLon)
                
                // Cheap degree-box rejection so distanceBetween runs only for nearby points.
                if (latDiff > latRange || lonDiff > lonRange) {
                    false
                } else {
                    val results = FloatArray(1)
                    android.location.Location.distanceBetween(
                        userLat, userLon, p.point.latitude, p.point.longitude, results
                    )
                    results[0] <= this.r
                }
            } else false

            if (shouldShowName) {
                // Label: untuk type 5 tampilkan nomor saja tanpa awalan "TPH:"/"Blok:"
                val label1 = if (isSpecial) p.notph else "TPH: ${p.notph}"
                val label2 = if (isSpecial) p.fieldcode else "Blok: ${p.fieldcode}"
                val tw = maxOf(textPaint.measureText(label1), textPaint.measureText(label2))
                val fS = 9f * d; val gap = 2.5f * d; val px = 6f * d; val py = 5f * d
                val bw = tw + px * 2; val bh = fS * 2 + gap + py * 2
                // With the head top 26·d px above the point, a bottom at 22·d makes the card
                // overlap the top 4·d px of the pin head.
                val bottom = pt.y - 22f * d
                val rr = RectF(pt.x - bw / 2f, pt.y - bh - 22f * d, pt.x + bw / 2f, bottom)
                c.drawRoundRect(rr, 6f * d, 6f * d, bgPaint)
                // The first baseline is one text height below the top padding, and the second sits
                // on the bottom padding.
                c.drawText(label1, pt.x.toFloat(), rr.top + py + fS - 1f, textPaint)
                c.drawText(label2, pt.x.toFloat(), rr.bottom - py - 1f, textPaint)
            }
        }
    }
}

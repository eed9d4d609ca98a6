/*
 * Shows a map screen built on an osmdroid MapView that fetches no tiles, so everything visible
 * comes from overlays drawn from cached JSON in sync_cache. A one-time load builds a PetaTphModel:
 * the scope pairs, plus block, road and TPH shapes read from cached files. A keyed effect turns
 * that model into overlays. Other effects attach the GPS listener, the compass listener, the
 * lifecycle forwarding and the edit marker to the same MapView, and remove them on dispose. The
 * helper functions below resolve the scope from attendance rows, stream GeoJSON rows into shapes
 * and pins, and draw the radius, block and label overlays.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.tph.TphLocalStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/** Radius (m) around the user inside which TPH pins are shown. */
private const val TPH_RADIUS_M = 300.0

/**
 * Peta TPH: block polygons (today's scope filled green), labels, roads, TPH pins near the user,
 * blue dot and radius; follows the GPS fix and turns with the compass. Tapping a pin opens its
 * form; tap the map or drag the marker to move it, then save (cache, pending list, server).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PetaTphScreen(sessionStore: SessionStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty and is replaced once by the LaunchedEffect below; the layer effect is keyed on
    // this value, so each replacement rebuilds the map content.
    val model = remember { mutableStateOf(PetaTphModel.empty()) }
    val username = remember { mutableStateOf("") }
    val lastLocation = remember { mutableStateOf<Location?>(null) }
    // Cleared by any touch on the map and set again by the "Ikuti Lokasi" button; the button is
    // only shown while this is false.
    val autoFollowLocation = remember { mutableStateOf(true) }
    val userInteractedWithMap = remember { mutableStateOf(false) }
    val isEditingTph = remember { mutableStateOf(false) }
    val editingTphPoint = remember { mutableStateOf<TphPoint?>(null) }
    // Null means the pin has not been moved, so the form and the save fall back to the pin's own
    // point.
    val draggedTphLocation = remember { mutableStateOf<GeoPoint?>(null) }
    val editMarker = remember { mutableStateOf<Marker?>(null) }
    // This and lastFollowAtMs are only handed to PetaTphLocationListener together with the other
    // follow flags.
    val lastFollowLocation = remember { mutableStateOf<Location?>(null) }
    val lastFollowAtMs = remember { mutableLongStateOf(0L) }
    // Written through the sensor listener and the rotation observer, and shown as whole degrees in
    // the "Rotasi" line.
    val mapRotation = remember { mutableFloatStateOf(0f) }
    val isSavingTphUpdate = remember { mutableStateOf(false) }
    // The form fields are filled by loadTphFormFromCache when a pin is tapped, edited by the text
    // fields and passed as states to the save action.
    val formFcba = remember { mutableStateOf("") }
    val formAfdeling = remember { mutableStateOf("") }
    val formFieldcode = remember { mutableStateOf("") }
    val formNoAncak = remember { mutableStateOf("") }
    val formLuas = remember { mutableStateOf("") }
    val formBjr = remember { mutableStateOf("") }
    val formStatus = remember { mutableStateOf("active") }
    val formNotes = remember { mutableStateOf("") }

    // Remembered so every effect adds and removes its overlays on one instance that survives
    // recomposition.
    val mapView = remember {
        MapView(context).apply {
            // Tiles are not fetched: the overlays are the map.
            setUseDataConnection(false)
            setMultiTouchControls(true)
            // Zoom 16 at 0,0 holds only until the load centres the map on a scoped block, or a GPS
            // fix arrives.
            controller.setZoom(16.0)
            controller.setCenter(GeoPoint(0.0, 0.0))
        }
    }

    LaunchedEffect(Unit) {
        // A null session value becomes an empty string after trimming.
        val fcba = sessionStore.fcbaFlow.first()?.trim().orEmpty()
        val section = sessionStore.afdelingFlow.first()?.trim().orEmpty()
        username.value = sessionStore.usernameFlow.first().orEmpty()
        val cacheDir = File(context.filesDir, "sync_cache")
        // Today's date in yyyy-MM-dd with US digits, given to resolveScope as the day key.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        model.value = withContext(Dispatchers.IO) {
            val mapScope = resolveScope(context, fcba, section, today)
            // The key does not depend on set order: pairs (E1, A2) and (E1, A1) always give "(E1,
            // A1)|(E1, A2)", because Pair.toString is "(first, second)".
            val key = mapScope.pairs.sortedBy { it.toString() }.joinToString("|")
            PetaTphModel(
                mapScope,
                loadBlockShapes(File(cacheDir, "maps_blok.json"), key, context, mapScope),
                loadRoadShapes(File(cacheDir, "maps_jalan.json"), key, context, mapScope),
                loadTphPoints(File(cacheDir, "tph.json"), key, context, mapScope),
                fcba,
                section
            )
        }
        // Centres on the first in-scope block only when no GPS fix has arrived yet, so a fix that
        // came in while loading is not overridden; both sides are normalized because matchesScope
        // compares exact strings.
        model.value.blocks.firstOrNull { matchesScope(model.value.scope.pairs, normalizeFcba(it.fcba.orEmpty()), normalizeSection(it.section.orEmpty())) }
            ?.let { if (lastLocation.value == null) mapView.controller.setCenter(it.center) }
    }

    // Map content: roads, blocks, labels, TPH pins. Rebuilt whenever the model changes.
    DisposableEffect(model.value) {
        val m = model.value
        val density = context.resources.displayMetrics.density
        // Order is drawing order: roads first, then block fills, labels and pins on top.
        val layers = buildList<Overlay> {
            m.roads.forEach { road ->
                add(Polyline(mapView).apply { setPoints(road.points); outlinePaint.color = 0xFF92400E.toInt(); outlinePaint.strokeWidth = 3f * density })
            }
            add(BlocksOverlay(m.blocks, m.scope))
            add(BlockLabelOverlay(m.blocks, density))
            // Location and editing flag are passed as lambdas, so the overlay reads the current
            // values at draw time instead of values captured when the model loaded.
            add(TphOverlay(m.tphPoints, TPH_RADIUS_M, { lastLocation.value }, density, { isEditingTph.value }) { p ->
                editingTphPoint.value = p
                // Clears a drag left over from an earlier pin, so the newly tapped pin starts at
                // its own point.
                draggedTphLocation.value = null
                isEditingTph.value = true
                scope.launch {
                    loadTphFormFromCache(context, p, formFcba, formAfdeling, formFieldcode, formNoAncak, formLuas, formBjr, formStatus, formNotes)
                }
            })
        }
        // Inserting at index 0 keeps these layers under the overlays added by the other effects,
        // such as the radius, blue dot and edit marker.
        mapView.overlays.addAll(0, layers)
        mapView.invalidate()
        // Removes exactly these instances, so a model change does not stack a second set of
        // layers.
        onDispose { mapView.overlays.removeAll(layers) }
    }

    // Blue dot, radius and GPS follow.
    DisposableEffect(Unit) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val radiusOverlay = RadiusOverlay(TPH_RADIUS_M) { lastLocation.value }
        val blueDotOverlay = BlueDotOverlay { lastLocation.value }
        val myLocation = MyLocationNewOverlay(GpsMyLocationProvider(context), mapView)
        val listener = PetaTphLocationListener(mapView, lastLocation, autoFollowLocation, userInteractedWithMap,
            isEditingTph, lastFollowLocation, lastFollowAtMs)
        mapView.overlays.add(radiusOverlay)
        mapView.overlays.add(blueDotOverlay)
        // Updates come every 1000 ms with no minimum distance on the main looper; the call throws
        // without location permission, so a failure is only logged and the map works without a
        // fix.
        runCatching {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        }.onFailure { Log.w("PetaTph", "no location updates", it) }
        // The returned object is the effect's dispose handle, built from the overlays, the manager
        // and the listener created here.
        PetaTphOverlayDispose(this, mapView, radiusOverlay, blueDotOverlay, myLocation, lm, listener)
    }

    // Compass rotation.
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Without a rotation-vector sensor nothing is registered and the effect ends with a no-op
        // dispose.
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return@DisposableEffect PetaTphSensorNoop()
        val listener = PetaTphSensorListener(mapView, mapRotation)
        // SENSOR_DELAY_UI sets the delivery rate meant for UI updates.
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        PetaTphSensorDispose(sm, listener)
    }

    // Rotation read back from the map; the map view follows the screen's lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and rotation overlay.
    DisposableEffect(lifecycleOwner) {
        val rotationObserver = PetaTphRotationObserver(mapRotation)
        mapView.overlays.add(rotationObserver)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // MapView needs onResume and onPause forwarded from the host lifecycle; other
                // events are ignored.
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PetaTphLifecycleDispose(lifecycleOwner, observer, this, mapView, rotationObserver)
    }

    // A manual pan stops the follow.
    DisposableEffect(Unit) {
        // Fires on every touch, including taps on pins, so any contact stops the follow; returning
        // false leaves the event to the map for panning and zooming.
        mapView.setOnTouchListener { _, _ -> userInteractedWithMap.value = true; autoFollowLocation.value = false; false }
        PetaTphTouchDispose(this, mapView)
    }

    // Edit marker: drag it or tap the map to move the TPH.
    DisposableEffect(editingTphPoint.value) {
        // Keyed on the edited point: with none there is no marker, and picking another pin
        // disposes the old marker before this one is built.
        val p = editingTphPoint.value ?: return@DisposableEffect PetaTphMarkerNoop()
        // Holder objects let the dispose handle reach the marker and events overlay created below.
        val marker = kotlin.jvm.internal.Ref.ObjectRef<Marker?>()
        val eventsOverlay = kotlin.jvm.internal.Ref.ObjectRef<MapEventsOverlay?>()
        marker.element = Marker(mapView).apply {
            position = p.point
            // The drag listener shares draggedTphLocation with the form, so the shown location
            // tracks the drag.
            isDraggable = true
            title = "TPH ${p.notph}"
            setOnMarkerDragListener(TphMarkerDragListener(draggedTphLocation))
        }
        // The tap receiver gets the same marker and state, so a tap on the map and a drag update
        // one location.
        eventsOverlay.element = MapEventsOverlay(TphMapEventsReceiver(marker.element!!, mapView, draggedTphLocation))
        mapView.overlays.add(eventsOverlay.element)
        // Added after the events overlay, so the marker draws above it.
        mapView.overlays.add(marker.element)
        editMarker.value = marker.element
        mapView.invalidate()
        PetaTphMarkerDispose(marker, eventsOverlay, mapView, editMarker)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Peta TPH") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                }
            )
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The factory hands back the remembered instance instead of creating a new view.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
            Column(Modifier.align(Alignment.TopStart).padding(8.dp)) {
                val m = model.value
                Text("Blok: ${m.blocks.size}  Jalan: ${m.roads.size}  TPH: ${m.tphPoints.size}")
                Text("Rotasi: ${mapRotation.floatValue.toInt()}°")
                // Turning follow back on also recentres at once on the last fix, if there is one.
                if (!autoFollowLocation.value) {
                    OutlinedButton(onClick = {
                        autoFollowLocation.value = true
                        lastLocation.value?.let { mapView.controller.setCenter(GeoPoint(it.latitude, it.longitude)) }
                    }) { Text("Ikuti Lokasi") }
                }
            }
            val p = editingTphPoint.value
            // Both the flag and the point must be set; Batal clears both.
            if (isEditingTph.value && p != null) {
                Card(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)) {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Edit TPH ${p.notph} (Blok ${p.fieldcode})")
                        // This is the location the save receives, not only the one displayed.
                        val target = draggedTphLocation.value ?: p.point
                        // Seven decimals: lat -0.5, lon 101.25 show as "-0.5000000,101.2500000".
                        Text("Lokasi: ${formatLatLon(target.latitude, target.longitude, 7)}")
                        OutlinedTextField(formFcba.value, { formFcba.value = it }, label = { Text("Estate") })
                        OutlinedTextField(formAfdeling.value, { formAfdeling.value = it }, label = { Text("Afdeling") })
                        OutlinedTextField(formFieldcode.value, { formFieldcode.value = it }, label = { Text("Blok") })
                        OutlinedTextField(formNoAncak.value, { formNoAncak.value = it }, label = { Text("No Ancak") })
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(formLuas.value, { formLuas.value = it }, label = { Text("Luas") }, modifier = Modifier.weight(1f))
                            OutlinedTextField(formBjr.value, { formBjr.value = it }, label = { Text("BJR") }, modifier = Modifier.weight(1f))
                        }
                        OutlinedTextField(formStatus.value, { formStatus.value = it }, label = { Text("Status (active/inactive)") })
                        OutlinedTextField(formNotes.value, { formNotes.value = it }, label = { Text("Catatan") })
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Disabled while isSavingTphUpdate is true, so a second tap cannot
                            // start a parallel save.
                            Button(enabled = !isSavingTphUpdate.value, onClick = {
                                scope.launch {
                                    // The save action is built from the current target, model and
                                    // form states, and run with the launched coroutine's scope; it
                                    // gets a setter for the model and the editing states.
                                    PetaTphSaveEdit(target, model.value, { model.value = it }, sessionStore, context,
                                        isSavingTphUpdate, p, formFcba, formAfdeling, formFieldcode, formNoAncak, formLuas,
                                        formBjr, formStatus, formNotes, username.value, isEditingTph, editingTphPoint,
                                        draggedTphLocation).invoke(this)
                                }
                            }) { Text(if (isSavingTphUpdate.value) "Menyimpan..." else "Simpan TPH") }
                            // Clearing editingTphPoint disposes the marker effect, which removes
                            // the marker and the tap overlay.
                            OutlinedButton(onClick = {
                                isEditingTph.value = false
                                editingTphPoint.value = null
                                draggedTphLocation.value = null
                            }) { Text("Batal") }
                        }
                    }
                }
            }
        }
    }
}

// ── Debug trace (logcat) ─────────────────────────────────────────────────────

internal var dbgFirstMapDrawMs = 0L
internal var dbgBlueDotLastMs = 0L

/**
 * Joins every part into one debug line under the tag PetaTphDbg.
 */
internal fun dbgPost(runId: String, hypothesisId: String, location: String, message: String, dataJson: String) {
    Log.d("PetaTphDbg", "$runId/$hypothesisId $location $message $dataJson")
}

// ── Scope and map data ───────────────────────────────────────────────────────

/** Trim and uppercase, so " est1 " and "EST1" compare equal. */
internal fun normalizeFcba(value: String): String = value.trim().uppercase()

/**
 * Same rule as normalizeFcba, so section strings from the session, attendance and map files
 * compare equal.
 */
internal fun normalizeSection(value: String): String = value.trim().uppercase()

/**
 * Exact pair membership: callers must normalize both values first, and an empty set matches
 * nothing.
 */
internal fun matchesScope(pairs: Set<Pair<String, String>>, fcba: String, section: String): Boolean =
    (fcba to section) in pairs

/** True when the two boxes overlap. */
internal fun isBoundingBoxVisible(viewport: BoundingBox, box: BoundingBox): Boolean =
    box.latSouth <= viewport.latNorth && box.latNorth >= viewport.latSouth &&
        box.lonWest <= viewport.lonEast && box.lonEast >= viewport.lonWest

/**
 * Today's scope: the session's estate/afdeling plus the destination pairs of today's attendance
 * rows of that estate/afdeling (sync_cache/attendance_local.json).
 */
suspend fun resolveTphScopeFromAttendance(context: Context, fcba: String, section: String, todayYmd: String): MapScope =
    withContext(Dispatchers.IO) {
        // Both values are normalized once, so each row is compared in the same form.
        val nFcba = normalizeFcba(fcba)
        val nSection = normalizeSection(section)
        // A linked set drops duplicate pairs and keeps the session pair first.
        val pairs = linkedSetOf<Pair<String, String>>()
        // The session pair counts only when both parts are non-blank.
        if (nFcba.isNotBlank() && nSection.isNotBlank()) pairs += nFcba to nSection
        // A missing file or a read or parse error leaves only the pairs gathered so far, at least
        // the session pair.
        runCatching {
            val file = File(File(context.filesDir, "sync_cache"), "attendance_local.json")
            if (!file.exists()) return@runCatching
            // Gson returns null for an empty file, which becomes an empty row list.
            val rows: List<Map<String, Any?>> = Gson().fromJson(file.readText(), object : TypeToken<List<Map<String, Any?>>>() {}.type) ?: emptyList()
            // Only the first 10 characters of tanggal are compared, so a value with a time part
            // still matches; a blank session estate or afdeling skips that check, and section
            // falls back to afdeling when blank.
            rows.filter { row ->
                row["tanggal"]?.toString()?.trim().orEmpty().take(10) == todayYmd &&
                    (nFcba.isBlank() || normalizeFcba(row["fcba"]?.toString().orEmpty()) == nFcba) &&
                    (nSection.isBlank() || normalizeSection(row["section"]?.toString().orEmpty()
                        .ifBlank { row["afdeling"]?.toString().orEmpty() }) == nSection)
            }.forEach { row ->
                val f = row["fcba_destination"]?.toString()?.trim()?.takeIf { it.isNotBlank() && it != "null" }
                // A destination given as the text "null" counts as missing, and a pair is added
                // only when both destinations are present.
                val s = row["section_destination"]?.toString()?.trim()?.takeIf { it.isNotBlank() && it != "null" }
                if (f != null && s != null) pairs += normalizeFcba(f) to normalizeSection(s)
            }
        }
        MapScope(pairs)
    }

/**
 * Returns the first listed key whose value is a non-empty primitive after trimming: {"fcba":"
 * ","FCCODE":"E1"} gives "E1" for str("fcba", "FCCODE"); a JSON null is not a primitive and is
 * skipped.
 */
private fun JsonObject.str(vararg keys: String): String? = keys.firstNotNullOfOrNull { k ->
    get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Streams sync_cache/<fileName> (rows of api/master/maps) into shapes: each polygon's outer ring
 * or each line. Shapes of other estates than the scope's are skipped.
 */
fun parseMapFeaturesStream(context: Context, fileName: String, scope: MapScope): List<MapShape> {
    val file = File(File(context.filesDir, "sync_cache"), fileName)
    if (!file.exists()) return emptyList()
    // Only estates filter here; the afdeling part of the scope is not used when parsing.
    val estates = scope.pairs.map { it.first }.toSet()
    val out = mutableListOf<MapShape>()
    // Polygons keep only their first ring, so holes are not drawn; lines are kept whole.
    fun add(geom: JsonObject, fcba: String?, section: String?, label: String?) {
        val coords = geom.getAsJsonArray("coordinates") ?: return
        val lines = when (geom.get("type")?.asString) {
            "Polygon" -> listOfNotNull(coords.firstOrNull()?.asJsonArray)
            "MultiPolygon" -> coords.mapNotNull { it.asJsonArray.firstOrNull()?.asJsonArray }
            "LineString" -> listOf(coords)
            "MultiLineString" -> coords.map { it.asJsonArray }
            else -> emptyList()
        }
        // A ring or line with fewer than two parsed points is dropped.
        lines.map { TphLocalStore.parseLineStringArray(it) }.filter { it.size >= 2 }
            .forEach { out += MapShape(it, fcba, section, label) }
    }
    // On a parse error the shapes read before it are kept and the failure is only logged.
    runCatching {
        // Reads the top-level array one element at a time, so the whole file is never held as one
        // tree.
        JsonReader(file.bufferedReader()).use { reader ->
            reader.beginArray()
            while (reader.hasNext()) {
                // Array elements that are not objects are skipped.
                val row = JsonParser.parseReader(reader).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val fcba = row.str("fcba", "FCCODE", "estate")
                // A row with no estate field is kept; an empty scope keeps every estate.
                if (estates.isNotEmpty() && fcba != null && normalizeFcba(fcba) !in estates) continue
                val section = row.str("afd", "AFD", "section", "afdeling")
                val label = row.str("field", "fieldcode", "blok", "name", "nama")
                var geo = TphLocalStore.extractGeoJsonFromJsonObject(row) ?: continue
                // Geometry stored as a JSON string is parsed again, and a string that fails to
                // parse skips the row.
                if (geo.isJsonPrimitive) geo = runCatching { JsonParser.parseString(geo.asString) }.getOrNull() ?: continue
                val g = geo.asJsonObject
                when (g.get("type")?.asString) {
                    "FeatureCollection" -> g.getAsJsonArray("features")?.forEach { f ->
                        val p = f.asJsonObject.getAsJsonObject("properties")
                        // A feature's own properties override the row values key by key, and the
                        // row values fill in whatever the feature lacks.
                        f.asJsonObject.getAsJsonObject("geometry")?.let { add(it, p?.str("fcba") ?: fcba, p?.str("afd", "section") ?: section, p?.str("field", "blok") ?: label) }
                    }
                    "Feature" -> g.getAsJsonObject("geometry")?.let { add(it, fcba, section, label) }
                    else -> add(g, fcba, section, label)
                }
            }
        }
    }.onFailure { Log.w("PetaTph", "parse $fileName", it) }
    return out
}

/** TPH pins of the scope from sync_cache/tph.json ("lat,lon" locations). */
fun parseTphPointsStream(context: Context, scope: MapScope): List<TphPoint> {
    val file = File(File(context.filesDir, "sync_cache"), "tph.json")
    if (!file.exists()) return emptyList()
    // A file that fails to read or parse gives no pins, the same as a missing file.
    val list = runCatching { Gson().fromJson<List<com.smart.harvestingapp.data.network.TphDto>>(file.readText(), PetaTphTypeToken().type) }
        .getOrNull().orEmpty()
    return list.mapNotNull { t ->
        val ll = t.location?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 } ?: return@mapNotNull null
        // An empty scope shows every TPH; otherwise the estate and afdeling pair must match after
        // normalizing.
        if (scope.pairs.isNotEmpty() && !matchesScope(scope.pairs, normalizeFcba(t.fcba.orEmpty()), normalizeSection(t.afdeling.orEmpty()))) return@mapNotNull null
        TphPoint(GeoPoint(ll[0], ll[1]), t.notph.orEmpty(), t.fcba, t.afdeling, t.notph.orEmpty(), t.fieldcode.orEmpty(), t.id, t.typetph)
    }
}

/** Translucent circle of r metres around the current location. */
class RadiusOverlay(private val r: Double, private val loc: () -> Location?) : Overlay() {
    private val fill = Paint().apply { isAntiAlias = true; color = 0x222563EB; style = Paint.Style.FILL }
    private val stroke = Paint().apply { isAntiAlias = true; color = 0x882563EB.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f }

    /**
     * Drawn only in the non-shadow pass, and only once a location exists.
     */
    override fun draw(c: Canvas, mv: MapView, shadow: Boolean) {
        if (shadow) return
        val l = loc() ?: return
        val pt = mv.projection.toPixels(GeoPoint(l.latitude, l.longitude), null)
        // The radius is converted at the fix's latitude and the current zoom, so the circle keeps
        // its ground size as the map zooms.
        val px = mv.projection.metersToPixels(r.toFloat(), l.latitude, mv.zoomLevelDouble)
        c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), px, fill)
        c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), px, stroke)
    }
}

/**
 * Draws in two passes: out-of-scope blocks as gray outlines first, then in-scope blocks filled and
 * stroked green on top, so a shared edge shows the scope colour.
 */
internal class BlocksOverlay(
    val blocks: List<MapShape>,
    val scope: MapScope
) : Overlay() {

    private val scopeFillPaint = Paint().apply {
        color = 0x6622C55E.toInt()  // Soft green, semi-transparent
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val scopeStrokePaint = Paint().apply {
        color = 0xFF15803D.toInt()  // Green border
        strokeWidth = 4f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private val defaultStrokePaint = Paint().apply {
        color = 0x8094A3B8.toInt()  // Light gray, semi-transparent
        strokeWidth = 2f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    /**
     * The path and point are reused on every draw instead of being allocated per block per frame.
     */
    private val path = android.graphics.Path()
    private val screenPt = android.graphics.Point()

    override fun draw(c: Canvas, mv: MapView, shadow: Boolean) {
        if (shadow) return

        val vp = mv.boundingBox

        // The viewport is read before this check, but with no blocks nothing is drawn.
        if (blocks.isEmpty()) return

        // Draw background blocks first (non-scoped)
        for (block in blocks) {
            if (matchesScope(scope.pairs, normalizeFcba(block.fcba.orEmpty()), normalizeSection(block.section.orEmpty()))) continue

            // Fewer than three points cannot enclose an area, so those shapes are skipped in both
            // passes.
            if (block.points.size < 3) continue

            // Quick viewport check
            val bbox = block.boundingBox
            // A block without a bounding box is never culled; one wholly outside the viewport is
            // skipped before projecting its points.
            if (bbox != null && !isBoundingBoxVisible(vp, bbox)) {
                continue
            }

            path.reset()

            mv.projection.toPixels(block.points[0], screenPt)
            path.moveTo(screenPt.x.toFloat(), screenPt.y.toFloat())

            for (i in 1 until block.points.size) {
                mv.projection.toPixels(block.points[i], screenPt)
                path.lineTo(screenPt.x.toFloat(), screenPt.y.toFloat())
            }

            // Closing joins the last point back to the first even when the ring does not repeat
            // it.
            path.close()
            c.drawPath(path, defaultStrokePaint)
        }

        // Draw scoped blocks on top
        for (block in blocks) {
            // Same projection and culling as the first pass; only the scope test is inverted.
            if (!matchesScope(scope.pairs, normalizeFcba(block.fcba.orEmpty()), normalizeSection(block.section.orEmpty()))) continue

            if (block.points.size < 3) continue

            val bbox = block.boundingBox
            if (bbox != null && !isBoundingBoxVisible(vp, bbox)) {
                continue
            }

            path.reset()

            mv.projection.toPixels(block.points[0], screenPt)
            path.moveTo(screenPt.x.toFloat(), screenPt.y.toFloat())

            for (i in 1 until block.points.size) {
                mv.projection.toPixels(block.points[i], screenPt)
                path.lineTo(screenPt.x.toFloat(), screenPt.y.toFloat())
            }

            path.close()

            // Fill + stroke, same color family
            c.drawPath(path, scopeFillPaint)
            c.drawPath(path, scopeStrokePaint)
        }
    }
}

/**
 * Draws each labelled block's text centred on its centre point over a translucent white rounded
 * box.
 */
private class BlockLabelOverlay(
    val blocks: List<MapShape>,
    val density: Float
) : Overlay() {

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        textSize = density * 12f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        color = Color.argb(180, 255, 255, 255)
    }

    override fun draw(c: Canvas, mv: MapView, s: Boolean) {
        if (s) return

        // Only show labels at high zoom
        if (mv.zoomLevelDouble < 13.5) return

        for (block in blocks) {
            val label = block.label ?: continue
            val center = block.center
            // Every labelled block is projected on each draw; there is no viewport check as in
            // BlocksOverlay.
            val pt = mv.projection.toPixels(center, null)

            val textWidth = textPaint.measureText(label)
            val textHeight = textPaint.textSize

            // The box pads the text by 4 px on each side: at density 2 the text size is 24, so the
            // box is 32 px tall around the centre.
            val rect = RectF(
                pt.x - textWidth / 2 - 4,
                pt.y - textHeight / 2 - 4,
                pt.x + textWidth / 2 + 4,
                pt.y + textHeight / 2 + 4
            )

            c.drawRoundRect(rect, 4f, 4f, backgroundPaint)
            // With CENTER alignment x is the middle of the text; moving the baseline down by half
            // the text size puts the text roughly centred vertically in the box.
            c.drawText(label, pt.x.toFloat(), pt.y.toFloat() + textHeight / 2, textPaint)
        }
    }
}

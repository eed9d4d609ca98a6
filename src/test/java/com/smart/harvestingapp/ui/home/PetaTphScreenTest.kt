/*
 * Runs the TPH map screen end to end on Robolectric. The test logs in as krp01 and seeds the
 * on-disk caches the screen reads: the TPH list and the block and road maps. It then fakes a GPS
 * fix and a compass reading, moves TPH 2's pin and waits for the stub server to hold the new
 * location. Map overlays are reached directly through the osmdroid MapView found in the activity's
 * view tree. Taps go to the overlays as hand-built MotionEvents rather than through Compose.
 * waitFor idles the paused main looper on each poll, so that callbacks posted there get to run.
 */
package com.smart.harvestingapp.ui.home

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.testing.findMap
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import com.smart.harvestingapp.ui.tph.writeTphCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class PetaTphScreenTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>(effectContext = Dispatchers.Main)

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(ctx)
    private val api = ApiClient.createApiService(session)

    private fun waitFor(ms: Long, condition: () -> Boolean) =
        composeRule.waitUntil(ms) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Builds one ACTION_UP event at pixel (x, y), with both down and event time set to now, to
     * pass straight to onSingleTapConfirmed.
     */
    private fun tap(mv: MapView, x: Float, y: Float) =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)

    @Test
    fun scopedMapThenMovePinAndPushToServer() {
        StubServer.ensureStarted()
        // Empties sync_cache first so no files from an earlier run feed the screen.
        val cache = File(ctx.filesDir, "sync_cache").apply { deleteRecursively(); mkdirs() }
        val tph2 = runBlocking {
            val res = api.login(LoginRequest("krp01", "krp123"))
            session.saveLoginFromUser(res.token!!, res.user!!)
            // The TPH cache and both map JSON files are written before the screen is composed, and
            // the block returns TPH id 2, the pin moved below.
            val all = api.getTphs(mapOf("fcba" to "EST1")).body()!!.data!!
            writeTphCache(ctx, all)
            File(cache, "maps_blok.json").writeText(Gson().toJson(api.getMaps(mapOf("type" to "BLOK")).body()!!.data))
            File(cache, "maps_jalan.json").writeText(Gson().toJson(api.getMaps(mapOf("type" to "JALAN")).body()!!.data))
            all.first { it.id == 2L }
        }
        // The TPH location is a "lat,lon" string, split into two doubles.
        val (lat, lon) = tph2.location!!.split(',').map { it.toDouble() }
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A rotation-vector sensor is registered so the screen has a compass to listen to.
        val compass = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(compass)

        composeRule.setContent { HarvestingAppTheme { PetaTphScreen(session, onBack = {}) } }
        // Estate EST1 only (block C01 and road JL-C are EST2's); scope EST1/AFD01: A01 and A02 filled,
        // the AFD02 blocks outlined; pins of AFD01 only.
        waitFor(10_000) { runCatching { composeRule.onNodeWithText("Blok: 5  Jalan: 3", substring = true).assertExists() }.isSuccess }
        val mv = findMap(composeRule.activity.window.decorView)!!
        val blocks = mv.overlays.filterIsInstance<BlocksOverlay>().single()
        // Of the cached blocks, exactly two (A01 and A02) fall in the EST1/AFD01 scope.
        assertEquals(2, blocks.blocks.count { matchesScope(blocks.scope.pairs, normalizeFcba(it.fcba!!), normalizeSection(it.section!!)) })

        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is 0.0004° of latitude south of TPH 2, about 44 m, well inside the 300 m radius.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat - 0.0004; longitude = lon })
        sm.let { shadowOf(it).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
            .setValues(floatArrayOf(0f, 0f, 0.7071f, 0.7071f)).setTimestamp(1L).build()) }
        waitFor(5_000) { mv.mapOrientation != 0f }
        // The label shows the orientation cut to a whole degree.
        composeRule.onNodeWithText("Rotasi: ${mv.mapOrientation.toInt()}°").assertExists()

        // Tap the pin of TPH 2 (within the 300 m radius), then tap the map where it should go.
        val pins = mv.overlays.filterIsInstance<TphOverlay>().single()
        assertTrue(pins.pts.all { it.section == "AFD01" } && pins.pts.any { it.id == 2L })
        val pt = mv.projection.toPixels(org.osmdroid.util.GeoPoint(lat, lon), null)
        // The pin overlay has to consume a tap at TPH 2's own pixel to open its editor.
        assertTrue(pins.onSingleTapConfirmed(tap(mv, pt.x.toFloat(), pt.y.toFloat()), mv))
        waitFor(5_000) { runCatching { composeRule.onNodeWithText("Edit TPH ${tph2.notph} (Blok ${tph2.fieldcode})").assertExists() }.isSuccess }
        val events = mv.overlays.filterIsInstance<MapEventsOverlay>().single()
        // A tap 40 px right of the pin and 30 px below it sets the new target point, which the
        // single Marker overlay then holds.
        events.onSingleTapConfirmed(tap(mv, pt.x + 40f, pt.y + 30f), mv)
        composeRule.waitForIdle()
        val target = mv.overlays.filterIsInstance<org.osmdroid.views.overlay.Marker>().single().position
        // Seven decimals is the form compared against the server's stored location.
        val newLoc = formatLatLon(target.latitude, target.longitude, 7)
        assertNotEquals(tph2.location, newLoc)

        composeRule.onNodeWithText("Simpan TPH").performScrollTo().performClick()
        // Polls the stub server for this one TPH until its location equals the new value.
        waitFor(15_000) {
            runBlocking { api.getTphs(mapOf("fcba" to "EST1", "notph" to tph2.notph!!, "fieldcode" to tph2.fieldcode!!)) }
                .body()!!.data!!.single().location == newLoc
        }
        // After saving, the tap-capturing overlay is removed, which ends edit mode.
        waitFor(5_000) { mv.overlays.none { it is MapEventsOverlay } }
        // The pending-sync file being an empty JSON list shows that nothing is left to send.
        assertEquals("[]", File(cache, "tph_pending_sync.json").readText())
    }
}

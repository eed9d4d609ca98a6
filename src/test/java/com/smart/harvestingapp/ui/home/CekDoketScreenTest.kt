/*
 * One Robolectric Compose test checks the harvest pins on CekDoketScreen. It logs in to the stub
 * server and caches EST1's TPHs and the block and road maps. It saves an empty transport store and
 * one local doket dated today. It then reads the HarvestTphOverlay inside the osmdroid MapView. It
 * checks the pin statuses and colour and a tap on the pin. Last, it moves the filter's start date
 * back a day so the server-seeded dokets add pins.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.testing.findMap
import com.smart.harvestingapp.ui.panen.PanenLocalStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import com.smart.harvestingapp.ui.tph.writeTphCache
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CekDoketScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(ctx)
    private val api = ApiClient.createApiService(session)

    /**
     * Idles the main looper before each check, so updates posted to the map run between polls.
     */
    private fun waitFor(ms: Long, condition: () -> Boolean) =
        composeRule.waitUntil(ms) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Keys each pin as fieldcode/notph and maps it to its status text. singleOrNull gives an empty
     * map when the overlay is missing, and also when there is more than one.
     */
    private fun pins(mv: MapView) =
        mv.overlays.filterIsInstance<HarvestTphOverlay>().singleOrNull()?.pts.orEmpty().associate { "${it.fieldcode}/${it.notph}" to it.statusText }

    @Test
    fun pinsColouredFromHarvestAndTransport() {
        StubServer.ensureStarted()
        val today = LocalDate.now().toString()
        runBlocking {
            val res = api.login(LoginRequest("krp01", "krp123"))
            session.saveLoginFromUser(res.token!!, res.user!!)
            writeTphCache(ctx, api.getTphs(mapOf("fcba" to "EST1")).body()!!.data!!)
            val cache = File(ctx.filesDir, "sync_cache")
            File(cache, "maps_blok.json").writeText(Gson().toJson(api.getMaps(mapOf("type" to "BLOK")).body()!!.data))
            File(cache, "maps_jalan.json").writeText(Gson().toJson(api.getMaps(mapOf("type" to "JALAN")).body()!!.data))
            // An empty transport store means nothing counts as transported for today's local
            // doket.
            PengangkutanLocalStore.saveLocal(ctx, emptyList())
            // Today's local doket for TPH 002 of block A02, which nothing has transported.
            PanenLocalStore.saveLocalPanen(ctx, listOf(HarvestingDto(null, "EST1/01/A02-2/LOCAL/0001", today, "K2001", null, fcba = "EST1", afdeling = "AFD01",
                tph = "002", fieldcode = "A02", output = "25", brondol = "3", status_harvesting = "PENDING", kemandoran = "PN01")))
        }

        composeRule.setContent { HarvestingAppTheme { CekDoketScreen(session, api, onBack = {}) } }
        // Until the filter changes, only today's local doket is expected, as a single
        // untransported pin.
        waitFor(20_000) { findMap(composeRule.activity.window.decorView)?.let { pins(it) } == mapOf("A02/002" to "Belum Diangkut") }
        val mv = findMap(composeRule.activity.window.decorView)!!
        val overlay = mv.overlays.filterIsInstance<HarvestTphOverlay>().single()
        assertEquals(0xFFD32F2F.toInt(), overlay.pts.single().statusColor)

        // Tap the pin: its records.
        val pt = mv.projection.toPixels(overlay.pts.single().point, null)
        // Sends a synthetic ACTION_UP at the pin's screen pixel; onSingleTapConfirmed must report
        // the tap as handled, and then the dialog shows the pin's title and its doket number.
        val t = SystemClock.uptimeMillis()
        assertTrue(overlay.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pt.x.toFloat(), pt.y.toFloat(), 0), mv))
        composeRule.onNodeWithText("TPH 002 Blok A02 (AFD01): Belum Diangkut").assertExists()
        composeRule.onNodeWithText("EST1/01/A02-2/LOCAL/0001", substring = true).assertExists()

        // From yesterday: the seeded dokets synced from the server, A01/001 fully transported, A01/002 short.
        composeRule.onNodeWithContentDescription("Filter").performClick()
        // Widening the start date to yesterday brings in the dokets synced from the server, so
        // four pins must appear, within a longer 30 s wait.
        composeRule.onNodeWithText("Dari (yyyy-MM-dd)").performTextReplacement(LocalDate.now().minusDays(1).toString())
        composeRule.onNodeWithText("Terapkan").performClick()
        waitFor(30_000) { pins(mv).size == 4 }
        assertEquals(mapOf("A01/001" to "Selesai", "A01/002" to "Selisih", "A02/001" to "Belum Diangkut", "A02/002" to "Belum Diangkut"), pins(mv))
    }
}

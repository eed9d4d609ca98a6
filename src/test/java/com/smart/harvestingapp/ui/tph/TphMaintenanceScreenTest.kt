/*
 * Drives the TPH maintenance screen end to end against StubServer: it logs in, seeds the BLOK map
 * cache, feeds a GPS fix, saves a new TPH, checks the server copy, then deletes it from the server
 * list. TphLocalStore and TphSyncWorker hold the local copy and its sync status alongside the
 * server row. Order matters: the server, WorkManager and session are ready before the screen is
 * composed, and the fix is simulated before the GPS button is pressed.
 */
package com.smart.harvestingapp.ui.tph

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TphMaintenanceScreenTest {
    // Screen coroutines resume on the main thread as in the app (the default test dispatcher would
    // resume them on the IO thread, where Toast fails).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>(effectContext = Dispatchers.Main)

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(ctx)
    private val api = ApiClient.createApiService(session)

    /**
     * Idles the main looper on every poll, so work posted to the main thread (such as the screen's
     * coroutines resumed on Dispatchers.Main) runs while waitUntil keeps checking.
     */
    private fun waitFor(ms: Long, condition: () -> Boolean) =
        composeRule.waitUntil(ms) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Asks the server for TPHs with fcba EST1 and the given notph; the non-null assertions throw
     * if the response has no body or data.
     */
    private fun onServer(notph: String) = runBlocking {
        api.getTphs(mapOf("fcba" to "EST1", "notph" to notph)).body()!!.data!!
    }

    @Test
    fun createFromGpsFixThenDeleteOnServer() {
        StubServer.ensureStarted()
        // Work that the save enqueues runs on a SynchronousExecutor, inline on the thread that
        // starts it.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Emptying sync_cache first keeps files from an earlier run out of this test.
        val cache = File(ctx.filesDir, "sync_cache").apply { deleteRecursively(); mkdirs() }
        runBlocking {
            val res = api.login(LoginRequest("krp01", "krp123"))
            session.saveLoginFromUser(res.token!!, res.user!!)
            File(cache, "maps_blok.json").writeText(Gson().toJson(api.getMaps(mapOf("type" to "BLOK")).body()!!.data))
        }
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // System.nanoTime() % 100000 gives S plus 0 to 99999, for example S12345, so this run's
        // row can be picked out by its own notph.
        val notph = "S${System.nanoTime() % 100000}"

        composeRule.setContent { HarvestingAppTheme { TphMaintenanceScreen(session, api, onBack = {}) } }
        composeRule.onNodeWithText("Form TPH").performClick()
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.5061; longitude = 101.4129 })
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Gunakan Lokasi GPS").performScrollTo().performClick()
        composeRule.onNodeWithText("Blok: A02   Afdeling: AFD01").assertExists()
        composeRule.onNodeWithText("No TPH").performScrollTo().performTextInput(notph)
        composeRule.onNodeWithText("Simpan").performScrollTo().performClick()
        waitFor(10_000) { onServer(notph).isNotEmpty() }
        val created = onServer(notph).single()
        // The fix is stored as latitude,longitude text: 0.5061 and 101.4129 become
        // 0.5061,101.4129.
        assertEquals(listOf("A02", "AFD01", "0.5061,101.4129"), listOf(created.fieldcode, created.afdeling, created.location))

        // The background upload that the save queued finds nothing left to send.
        val local = { runBlocking { TphLocalStore.loadLocalTphs(ctx).single { it.notph == notph } } }
        // local re-reads the store on each call, and single fails unless exactly one local row has
        // this notph.
        waitFor(5_000) { local().syncStatus != "Pending" }
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<TphSyncWorker>(ctx).build().doWork() })
        assertEquals(listOf("Synced", created.id), listOf(local().syncStatus, local().serverId))
        // One server row means the worker did not upload the TPH a second time.
        assertEquals(1, onServer(notph).size)

        composeRule.onNodeWithText("Daftar TPH").performClick()
        composeRule.onNodeWithText("Ambil dari Server").performClick()
        val row = "TPH $notph - Blok A02 (AFD01)"
        // Matches only the delete button that shares a parent with this TPH's row text, not the
        // buttons of other rows.
        val deleteButton = hasText("Hapus Server") and hasParent(hasAnyChild(hasText(row)))
        // performScrollToNode throws until the fetched list holds the row, so each failed scroll
        // is caught and retried for up to ten seconds.
        waitFor(10_000) {
            runCatching { composeRule.onNode(hasScrollAction()).performScrollToNode(deleteButton) }.isSuccess
        }
        composeRule.onNode(deleteButton).performClick()
        waitFor(10_000) { onServer(notph).isEmpty() }
        // After the server drops the row, the local current TPH list must drop it too.
        waitFor(5_000) { readCurrentTphs(ctx).none { it.notph == notph } }
    }
}

/*
 * Runs SyncController against the stub server as an AST user and checks what it writes under
 * filesDir/sync_cache and into SessionStore. Before each test the user logs in afresh and the
 * cache directory is deleted, so each test starts without cached files. rows parses a cache file
 * with Gson into maps, using the type from EmpCountType. One test covers a full sync. The other
 * covers a scoped sync reusing cached employees, and a failed step that keeps the previous sync
 * time.
 */
package com.smart.harvestingapp.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SessionStore(context)
    private val api = ApiClient.createApiService(store)
    private val cache = File(context.filesDir, "sync_cache")

    @Before
    fun login(): Unit = runBlocking {
        StubServer.ensureStarted()
        val res = api.login(LoginRequest("ast01", "ast123"))
        store.saveLoginFromUser(res.token!!, res.user!!)
        // The cache is deleted after login, so files left by an earlier test cannot count as
        // already synced.
        cache.deleteRecursively()
    }

    private fun rows(name: String): List<Map<String, Any?>> =
        Gson().fromJson(File(cache, name).readText(), EmpCountType().type)

    @Test
    fun fullSyncWritesEveryCacheAndRecordsItsResults(): Unit = runBlocking {
        val blok = mutableListOf<Boolean>()
        val steps = mutableListOf<String>()
        // onStep records each step title; setLoadingBlok records every loading flag it gets.
        val summary = SyncController().sync(context, api, store, SyncController.SyncMode.FULL, "EST1", "AFD01",
            onStep = { title, _ -> steps += title }, setLoadingBlok = { blok += it })

        // The loading flag is set once to true and once back to false, in that order.
        assertEquals(listOf(true, false), blok)
        assertTrue(steps.contains("Sync Karyawan"))
        // Employees come from every business unit, merged into one cache.
        assertTrue(summary, summary.contains("Karyawan scope: 4 FCBA (success 4, failed 0)"))
        // Only EST1 and EST2 are compared because other units may also appear in the merged
        // employee cache.
        assertEquals(setOf("EST1", "EST2"), rows("employee.json").map { it["fcba"] }.filter { it == "EST1" || it == "EST2" }.toSet())
        val tph = rows("tph.json")
        // TPH rows are limited to the fcba and afdeling passed to sync, and there must be at least
        // one.
        assertTrue(tph.isNotEmpty() && tph.all { it["fcba"] == "EST1" && it["afdeling"] == "AFD01" })
        // The stored TPH count must equal the number of rows written to tph.json.
        assertEquals(tph.size, store.syncTphCountFlow.first())
        assertEquals(true, store.syncTphOkFlow.first())
        assertTrue(rows("maps_blok.json").all { it["type"] == "BLOK" })
        listOf("businessunit.json", "users.json", "vehicle_cnt_dt.json", "section_db.json", "fields.json", "maps_jalan.json")
            .forEach { assertTrue(it, File(cache, it).exists()) }
        // The stored section count must match section_db.json the same way.
        assertEquals(rows("section_db.json").size, store.syncSectionCountFlow.first())
    }

    @Test
    fun sessionScopeReusesCachedEmployeesAndAFailureKeepsTheLastTime(): Unit = runBlocking {
        val controller = SyncController()
        // The EMPLOYEE sync fills the employee cache for EST1 with no afdeling, so the scoped sync
        // below has cached employees to reuse.
        controller.sync(context, api, store, SyncController.SyncMode.EMPLOYEE, "EST1", null)
        val scoped = controller.sync(context, api, store, SyncController.SyncMode.SESSION_SCOPE, "EST1", "AFD01")
        // The scoped sync reports employees on a line that starts "Karyawan = " and ends
        // "(already)" instead of downloading them again.
        assertTrue(scoped, scoped.lines().any { it.startsWith("Karyawan = ") && it.endsWith("(already)") })
        val vehicleAt = store.syncVehicleAtFlow.first()

        // A real user record with the token "expired" makes the stub answer 500 to the vehicle
        // request.
        store.saveLoginFromUser("expired", api.login(LoginRequest("ast01", "ast123")).user!!)
        val failed = controller.sync(context, api, store, SyncController.SyncMode.VEHICLE, "EST1", null)
        // The failed step's summary line carries the count 0, the HTTP code and the server's
        // message.
        assertEquals("Kendaraan = 0 Data (failed HTTP 500) - Token anda expired karena login di device lain, silakan lakukan login ulang", failed)
        assertFalse(store.syncVehicleOkFlow.first()!!)
        // After the failure the vehicle OK flag is false, while the last vehicle sync time keeps
        // its earlier value.
        assertEquals(vehicleAt, store.syncVehicleAtFlow.first())
    }
}

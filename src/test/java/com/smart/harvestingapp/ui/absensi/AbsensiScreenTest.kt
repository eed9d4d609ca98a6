/*
 * Drives AbsensiScreen in a bare ComponentActivity against the stub server: a regular check-in, an
 * inter-afdeling check-in, check-out, and the Cek Absensi repair. Setup logs in as krp01 but gives
 * the session a unique employee code, installs a synchronous test WorkManager and empties the
 * local list. Tests then seed the sync_cache files the screen reads. Each flow runs through the
 * UI, and the local list and server rows are then read back. runQueuedSync releases the unique
 * attendance work and waits until it finishes with SUCCEEDED; waitForText prints the whole
 * semantics tree before rethrowing on a timeout.
 */
package com.smart.harvestingapp.ui.absensi

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.panen.PanenLocalStore
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AbsensiScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = SessionStore(ctx)
    private val api = ApiClient.createApiService(store)
    /**
     * The base-36 nanoTime stamp, upper-cased, is part of every code and name a test creates, so
     * they are new on the server and unique on screen.
     */
    private val stamp = System.nanoTime().toString(36).uppercase()
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Yesterday is taken as exactly 24 hours before now.
     */
    private val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val res = api.login(LoginRequest("krp01", "krp123"))
        // The session's own employee code is unique per run, so its attendance is new on the server.
        store.saveLoginFromUser(res.token!!, res.user!!.copy(idkaryawan = "U$stamp"))
        writeLocalAttendance(ctx, emptyList())
    }

    /**
     * Rows are written as JSON under sync_cache, where the screen reads its lists.
     */
    private fun cache(name: String, rows: Any) {
        File(ctx.filesDir, "sync_cache").mkdirs()
        File(ctx.filesDir, "sync_cache/$name").writeText(Gson().toJson(rows))
    }

    /**
     * One employee cache entry in scope EST1 / AFD01 / PN01, active ("Y") and with no ancak of its
     * own.
     */
    private fun employee(nik: String, nama: String) = mapOf(
        "fccode" to nik, "fcname" to nama, "fcba" to "EST1", "sectionname" to "AFD01",
        "gangcode" to "PN01", "noancak" to "", "activation" to "Y"
    )

    /**
     * Matching is by substring, so a line that contains the text counts as found.
     */
    private fun waitForText(text: String) = try {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // The full tree is printed on failure, then the original error is rethrown.
        rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE).let(::println); throw e
    }

    private fun runQueuedSync() {
        val wm = WorkManager.getInstance(ctx)
        val id = wm.getWorkInfosForUniqueWork("attendance_sync_one_time").get().single().id
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.apply { setAllConstraintsMet(id); setInitialDelayMet(id) }
        // waitForIdle inside each poll lets Compose settle while the worker runs; the work must
        // end as SUCCEEDED, not merely finish.
        rule.waitUntil(20_000) { rule.waitForIdle(); wm.getWorkInfoById(id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(id).get()!!.state)
    }

    private suspend fun serverRow(nik: String) =
        api.getAbsensis(mapOf("tanggal" to today, "kode_karyawan" to nik)).body()!!.data!!.singleOrNull()

    @Test
    fun regularCheckInNeedsAPhotoThenIsStoredWithTheServersAncakAndUploaded() = runBlocking {
        val nik = "E$stamp"
        // The employee worked ancak B07-3 yesterday: the form takes it from the server.
        val fields = buildAbsensiMultipartFields(
            yesterday, "K1001", nik, "$yesterday 07:00:00", "-", "B07-3", "REGULAR", "EST1", "AFD01", "PN01", "PN01",
            "H", null, null, 1.0, "HADIR", null, null
        )
        api.createAbsensi(fields, null)
        // Two employees are cached; only the one whose name contains the search text should be
        // listed.
        cache("employee.json", listOf(employee(nik, "Pemanen $stamp"), employee("X$stamp", "Lain $stamp")))
        rule.setContent { HarvestingAppTheme { AbsensiScreen(store, api) } }

        rule.onNodeWithText("Check In").performClick()
        rule.onNodeWithText("Reguler").performClick()
        // The search field is the only node that accepts text input at this step.
        rule.onNode(hasSetTextAction()).performTextInput("Pemanen")
        waitForText("Pemanen $stamp")
        assertTrue(rule.onAllNodes(hasText("Lain $stamp")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Pemanen $stamp").performClick()

        // Confirming without the evidence photo is refused and stores nothing.
        rule.onNodeWithText("Lanjut").performScrollTo().performClick()
        // The form fills in the ancak from yesterday's server row.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("B07-3")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Konfirmasi").performScrollTo().performClick()
        waitForText("Ambil foto bukti terlebih dahulu.")
        // The refusal leaves the local list empty.
        assertTrue(loadLocalAttendance(ctx).isEmpty())

        rule.onNodeWithText("Kembali").performScrollTo().performClick()
        rule.onNodeWithText("Ambil Foto").performClick()
        waitForText("Ulangi Foto")
        rule.onNodeWithText("Lanjut").performScrollTo().performClick()
        // The confirmation step now reports that the evidence photo is present.
        waitForText("Foto bukti: ada")
        assertTrue(rule.onAllNodes(hasText("Ambil foto bukti terlebih dahulu.")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Konfirmasi").performScrollTo().performClick()
        // The screen's count of today's attendance rises to 1 once the row is stored.
        waitForText("Sudah absen hari ini: 1")

        val row = loadLocalAttendance(ctx).single()
        // The stored row has the session's kemandoran and scope, and the ancak taken from the
        // server.
        assertEquals(listOf(nik, today, "B07-3", "REGULAR", "PN01", "EST1", "AFD01"),
            listOf("kode_karyawan", "tanggal", "no_ancak", "attendance_type", "kemandoran", "fcba", "section").map { row[it] })
        // The photo file has to exist and be non-empty.
        assertTrue(File(row["photo_path"].toString()).length() > 0)

        runQueuedSync()
        val remote = serverRow(nik)!!
        // After the upload the local id is the server id, and the server has both the ancak and an
        // image.
        assertEquals(parseLocalServerId(loadLocalAttendance(ctx).single()["id"]), remote.id)
        assertEquals("B07-3", remote.pengancakan)
        assertNotNull(remote.image)
    }

    @Test
    fun asistensiCheckInRecordsTheTargetAndDownloadsItsTphs() = runBlocking {
        val nik = "A$stamp"
        cache("employee.json", listOf(employee(nik, "Asisten $stamp")))
        // Two afdelings of EST1 are cached; the session's own AFD01 is not offered as a target.
        cache("section_db.json", listOf(
            mapOf("fccode" to "AFD01", "fcname" to "Afdeling 01", "fcba" to "EST1"),
            mapOf("fccode" to "AFD02", "fcname" to "Afdeling 02", "fcba" to "EST1")
        ))
        rule.setContent { HarvestingAppTheme { AbsensiScreen(store, api) } }

        rule.onNodeWithText("Check In").performClick()
        rule.onNodeWithText("Asistensi Antar Afdeling").performClick()
        waitForText("AFD02 - Afdeling 02")
        assertTrue(rule.onAllNodes(hasText("AFD01 - Afdeling 01")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("AFD02 - Afdeling 02").performClick()
        rule.onNodeWithText("Lanjut").performScrollTo().performClick()
        rule.onNodeWithText("Asisten $stamp").performClick()
        rule.onNodeWithText("Ambil Foto").performClick()
        waitForText("Ulangi Foto")
        rule.onNodeWithText("Lanjut").performScrollTo().performClick()
        // The confirmation shows the chosen target unit and afdeling.
        waitForText("Tujuan: EST1 / AFD02")
        rule.onNodeWithText("Konfirmasi").performScrollTo().performClick()
        waitForText("Sudah absen hari ini: 1")

        val row = loadLocalAttendance(ctx).single()
        // The local row carries the type ASISTENSI and the target in the destination fields.
        assertEquals(listOf("ASISTENSI", "EST1", "AFD02"), listOf(row["attendance_type"], row["fcba_destination"], row["section_destination"]))
        // The TPH download for the target runs in the background, so the test polls the cached TPH
        // until AFD02 entries appear.
        rule.waitUntil(20_000) { rule.waitForIdle(); runBlocking { PanenLocalStore.loadCachedTph(ctx) }.any { it.afdeling == "AFD02" } }
        runQueuedSync()
        val remote = serverRow(nik)!!
        // The destination fields reach the server unchanged.
        assertEquals(listOf("EST1", "AFD02"), listOf(remote.fcba_destination, remote.section_destination))
    }

    @Test
    fun checkOutOfTheCurrentAttendanceAndOfAWorkerFromTheList() = runBlocking {
        val worker = "W$stamp"
        val base = mapOf(
            "tanggal" to today, "time_in" to "$today 07:05:00", "attendance" to "H", "attendance_type" to "REGULAR",
            "fcba" to "EST1", "section" to "AFD01", "gang" to "PN01", "kemandoran" to "PN01", "no_ancak" to "A01-1"
        )
        // One row for the session's own employee code and one for a worker, both checked in at
        // 07:05:00.
        saveLocalAttendance(ctx, base + mapOf("kode_karyawan" to "U$stamp", "nama_karyawan" to "Kerani $stamp"))
        saveLocalAttendance(ctx, base + mapOf("kode_karyawan" to worker, "nama_karyawan" to "Pekerja $stamp"))
        // The upload gives both rows server ids, so the check-outs below are updates.
        runQueuedSync()
        rule.setContent { HarvestingAppTheme { AbsensiScreen(store, api) } }

        // The current attendance shows its check-in time.
        waitForText("Masuk: $today 07:05:00")
        rule.onNodeWithText("Check Out").performScrollTo().performClick()
        waitForText("Pekerja $stamp")
        // The current attendance is already out; the worker still has the button.
        rule.onAllNodes(hasText("Check Out") and hasClickAction())[0].performClick()
        // Two "Keluar " lines mean both rows now show a check-out.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Keluar ", substring = true)).fetchSemanticsNodes().size == 2 }

        val rows = loadLocalAttendance(ctx)
        // Both rows have a check-out time and are dirty, waiting to be sent.
        assertTrue(rows.all { !it["time_out"]?.toString().isNullOrBlank() && isLocalAttendanceDirty(it) })
        // Sending them directly updates both server rows with a time_out.
        syncPendingLocalAttendance(ctx, api) { true }
        assertTrue(!serverRow(worker)!!.time_out.isNullOrBlank())
        assertTrue(!serverRow("U$stamp")!!.time_out.isNullOrBlank())
    }

    @Test
    fun cekAbsensiShowsTheRowMissingOnTheServerAndTheRepairUploadsIt() = runBlocking {
        val present = "P$stamp"
        val missing = "M$stamp"
        val base = mapOf(
            "tanggal" to today, "time_in" to "$today 07:10:00", "attendance" to "H", "fcba" to "EST1",
            "section" to "AFD01", "gang" to "PN01", "kemandoran" to "PN01"
        )
        saveLocalAttendance(ctx, base + mapOf("kode_karyawan" to present, "nama_karyawan" to "Ada $stamp"))
        runQueuedSync()
        val all = loadLocalAttendance(ctx)
        // The second row gets an id the server never had, so it looks synced locally while missing
        // there.
        all.add((base + mapOf("kode_karyawan" to missing, "nama_karyawan" to "Hilang $stamp", "id" to 9_100_000L)).toMutableMap())
        writeLocalAttendance(ctx, all)
        rule.setContent { HarvestingAppTheme { AbsensiScreen(store, api) } }

        rule.onNodeWithText("Cek Absensi").performScrollTo().performClick()
        // The check reports one local row missing on the server.
        waitForText("1 data lokal tidak ada di server.")
        waitForText("Hilang $stamp")
        rule.onNodeWithText("Perbaiki").performClick()
        // The repair is confirmed in a second step before anything is sent.
        rule.onNodeWithText("Perbaiki & Sync").performClick()
        rule.waitUntil(20_000) {
            rule.waitForIdle()
            // The repair is done once the row's id has changed to a real server id other than the
            // fake one.
            runBlocking { loadLocalAttendance(ctx) }.any { it["kode_karyawan"] == missing && parseLocalServerId(it["id"]).let { id -> id != null && id != 9_100_000L } }
        }

        val repaired = loadLocalAttendance(ctx).single { it["kode_karyawan"] == missing }
        // The repaired local id must equal the id of the row now on the server.
        assertEquals(serverRow(missing)!!.id, parseLocalServerId(repaired["id"]))
    }
}

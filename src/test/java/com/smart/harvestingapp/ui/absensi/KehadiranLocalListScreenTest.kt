/*
 * Robolectric Compose tests drive KehadiranLocalListScreen against the local stub server, logged
 * in as a fixed test user before each test. Each test writes the attendance store's JSON file
 * directly, clears its in-memory copy and sets the simulated network state. It then renders the
 * screen and checks the on-screen text against what loadLocalAttendance returns. A per-instance
 * stamp in every kode and name keeps matches to this test's rows. The tests cover offline
 * browsing, deletion and the monthly close, online upload and resync, and export by share, NFC and
 * Bluetooth print.
 */
package com.smart.harvestingapp.ui.absensi

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.FakeNdefTag
import com.smart.harvestingapp.testing.FakeNfc
import com.smart.harvestingapp.testing.FileProviderRoots
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KehadiranLocalListScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = SessionStore(ctx)
    private val api = ApiClient.createApiService(store)
    /**
     * JUnit builds a new instance for each test, so each test gets its own stamp (nanoTime in base
     * 36, upper-cased); substring matches and server lookups by kode_karyawan then hit only this
     * test's rows.
     */
    private val stamp = System.nanoTime().toString(36).uppercase()
    /**
     * Locale.US keeps the digits ASCII, matching the yyyy-MM-dd tanggal values that the rows and
     * server queries use.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val today = fmt.format(Date())

    @Before
    fun setUp() = runBlocking {
        FileProviderRoots.forget()
        StubServer.ensureStarted()
        // WorkManager must be initialised before the screen can enqueue work, and the
        // SynchronousExecutor runs any enqueued work inline instead of on a background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The first test relies on this user's scope being afdeling AFD01 and kemandoran PN01:
        // rows outside it stay hidden until the filter changes.
        val res = api.login(LoginRequest("krp01", "krp123"))
        store.saveLoginFromUser(res.token!!, res.user!!)
    }

    /**
     * Builds a row in the store's on-disk shape, with time_in joining date and time: tanggal T
     * with time "07:15:00" gives "T 07:15:00". gang and kemandoran both take kem. A null id marks
     * a row not yet on the server; with an id the screen shows it as Tersinkron and gives it no
     * delete button.
     */
    private fun row(nik: String, nama: String, tanggal: String = today, time: String = "07:00:00", afd: String = "AFD01", kem: String = "PN01", id: Long? = null) =
        mutableMapOf<String, Any?>(
            "tanggal" to tanggal, "kode_karyawan" to nik, "nama_karyawan" to nama, "time_in" to "$tanggal $time",
            "attendance" to "H", "fcba" to "EST1", "section" to afd, "gang" to kem, "kemandoran" to kem, "no_ancak" to "A01-1", "id" to id
        )

    /** The store's file as an earlier app run left it, read by this run from disk. */
    private fun storeFile(rows: List<Map<String, Any?>>) {
        // writeText does not create parent folders, so sync_cache must exist first.
        File(ctx.filesDir, "sync_cache").mkdirs()
        File(ctx.filesDir, "sync_cache/attendance_local.json").writeText(Gson().toJson(rows))
        // Sets the top-level cachedAttendanceList property of AbsensiLocalStoreKt to null through
        // reflection, with a null receiver because it is a static field, so the file just written
        // is what this run reads.
        Class.forName("com.smart.harvestingapp.ui.absensi.AbsensiLocalStoreKt")
            .getDeclaredField("cachedAttendanceList").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Offline here means the active network lacks the INTERNET capability, not that no network
     * exists; online(true) adds that one capability to a fresh set.
     */
    private fun online(on: Boolean) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Returns at once without waiting: true when at least one semantics node contains the text as
     * a substring.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 20 s; on timeout it prints the whole semantics tree at full depth and then
     * rethrows, so the failure log shows what was on screen.
     */
    private fun waitForText(text: String) = try {
        rule.waitUntil(20_000) { shown(text) }
    } catch (e: Throwable) {
        rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE).let(::println); throw e
    }

    @Test
    fun rowsByDateScopeFilterAndSearchWithDetailDeleteAndMonthlyClose() = runBlocking {
        // Moves back one calendar month; Calendar clamps the day, so a 31st becomes the last day
        // of a shorter month.
        val lastMonth = fmt.format(Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time)
        // Subtracts exactly 24 hours in milliseconds rather than a calendar day.
        val yesterday = fmt.format(Date(System.currentTimeMillis() - 86_400_000L))
        // Five rows: L from last month and synced (id 55), A and D today and unsynced, B today but
        // in AFD02/PN02 and synced (id 66), C yesterday and unsynced.
        storeFile(listOf(
            row("L$stamp", "Lama $stamp", tanggal = lastMonth, id = 55L),
            row("A$stamp", "Ani $stamp"),
            row("D$stamp", "Dodi $stamp", time = "07:30:00"),
            row("B$stamp", "Budi $stamp", time = "07:15:00", afd = "AFD02", kem = "PN02", id = 66L),
            row("C$stamp", "Citra $stamp", tanggal = yesterday)
        ))
        // Keeps the offline path; with the network on, the second test shows the screen opening a
        // sync confirmation on entry.
        online(false)
        rule.setContent { HarvestingAppTheme { KehadiranLocalListScreen(store, api) {} } }

        // Monthly close: from day 6 the synced rows of last month are gone, with an alert
        val closing = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 6
        // Waiting for a row first makes sure loading, and with it any closing alert, has finished
        // before the checks.
        waitForText("Ani $stamp")
        assertEquals(closing, shown("Data Absensi Closed"))
        if (closing) rule.onNodeWithText("OK").performClick()
        // Before day 6 the last-month row must still be in the store; from day 6 it must be gone.
        assertEquals(!closing, loadLocalAttendance(ctx).any { it["kode_karyawan"] == "L$stamp" })

        // Today, the user's afdeling and kemandoran only
        assertTrue(shown("Dodi $stamp") && shown("Belum Sync"))
        // Budi is outside the user's scope and Citra is dated yesterday.
        assertFalse(shown("Budi $stamp") || shown("Citra $stamp"))

        // The query is lower-case; the wait only checks that Ani drops out.
        rule.onNode(hasSetTextAction()).performTextInput("dodi")
        rule.waitUntil(10_000) { !shown("Ani $stamp") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        waitForText("Ani $stamp")

        rule.onNodeWithText("Ani $stamp").performClick()
        waitForText("Detail Data Kehadiran")
        assertTrue(shown("kode_karyawan: A$stamp"))
        rule.onNodeWithText("Tutup").performClick()

        // Only unsynced rows have a delete button: Ani and Dodi (by check-in time), not Budi
        assertEquals(2, rule.onAllNodesWithContentDescription("Hapus").fetchSemanticsNodes().size)
        // Index 1 is Dodi's button. The deletion must reach both the list and the stored file.
        rule.onAllNodesWithContentDescription("Hapus")[1].performClick()
        rule.waitUntil(10_000) { !shown("Dodi $stamp") }
        assertFalse(loadLocalAttendance(ctx).any { it["kode_karyawan"] == "D$stamp" })

        // Stepping back one day shows yesterday's Citra; stepping forward returns to today's rows.
        rule.onNodeWithContentDescription("Tanggal Sebelumnya").performClick()
        waitForText("Citra $stamp")
        assertFalse(shown("Ani $stamp"))
        rule.onNodeWithContentDescription("Tanggal Berikutnya").performClick()
        waitForText("Ani $stamp")

        // The filter dialog opens from the chip that shows the current kemandoran. The steps
        // choose AFD02 and all kemandoran, then apply.
        rule.onNodeWithText("Kemandoran: PN01", substring = true).performClick()
        rule.onNodeWithText("AFD02").performClick()
        rule.onNodeWithText("Semua Kemandoran").performClick()
        rule.onNodeWithText("Terapkan").performClick()
        waitForText("Budi $stamp")
        assertTrue(shown("Tersinkron"))
        assertFalse(shown("Ani $stamp"))
    }

    @Test
    fun onlineUploadsPendingRowsAndResyncsRowsMissingOnTheServer() = runBlocking {
        // N has no id and is uploaded as new; M carries a local id, 9_200_000, that the test
        // expects the server not to hold, so it must be sent again.
        storeFile(listOf(row("N$stamp", "Baru $stamp"), row("M$stamp", "Hilang $stamp", time = "07:20:00", id = 9_200_000L)))
        online(true)
        rule.setContent { HarvestingAppTheme { KehadiranLocalListScreen(store, api) {} } }

        waitForText("Konfirmasi Data Absensi")
        rule.onNodeWithText("Sync Data").performClick()
        // The condition cannot suspend, so it loads through runBlocking; waitForIdle lets Compose
        // and the sync make progress between checks. It waits until every stored row has an id
        // other than M's old one.
        rule.waitUntil(20_000) {
            rule.waitForIdle()
            runBlocking { loadLocalAttendance(ctx) }.all { parseLocalServerId(it["id"]).let { id -> id != null && id != 9_200_000L } }
        }
        for (nik in listOf("N$stamp", "M$stamp")) {
            // single() fails on zero or several matches, so each stamped kode must exist exactly
            // once on the server for today, with the same id that was stored locally.
            val remote = api.getAbsensis(mapOf("tanggal" to today, "kode_karyawan" to nik)).body()!!.data!!.single()
            assertEquals(remote.id, parseLocalServerId(loadLocalAttendance(ctx).single { it["kode_karyawan"] == nik }["id"]))
        }
        rule.onNodeWithText("OK").performClick()
        // After the result dialog closes, both rows must show as synced.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Tersinkron")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun theDayIsSharedAsCsvAndJsonWrittenToAnNfcTagAndPrinted() {
        storeFile(listOf(row("A$stamp", "Ani $stamp"), row("B$stamp", "Budi $stamp", time = "07:10:00")))
        online(false)
        // Without BLUETOOTH_CONNECT the screen could not list or connect to the bonded printer.
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        rule.setContent { HarvestingAppTheme { KehadiranLocalListScreen(store, api) {} } }
        waitForText("Budi $stamp")

        // Sets up an enabled adapter with exactly one bonded device, whose name the toast is
        // expected to repeat.
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("RPP02")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // The toolbar Print icon opens a preview titled REKAP KEHADIRAN; the dialog's own Print
        // button starts the send.
        rule.onNodeWithContentDescription("Print").performClick()
        waitForText("REKAP KEHADIRAN")
        rule.onNodeWithText("Print").performClick()
        // The shadow's sink yields the bytes the screen wrote to an RFCOMM socket for this device
        // and UUID.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        // Waits until the first bytes arrive, then sleeps briefly so the rest of the write lands
        // before available() is read.
        rule.waitUntil(20_000) { rule.waitForIdle(); sink.available() > 0 }
        Thread.sleep(200)
        val printed = ByteArray(sink.available()).also { sink.read(it) }
        assertEquals(listOf<Byte>(0x1B, 0x40), printed.take(2))
        val text = printed.decodeToString()
        // Total: 2 counts the two stored rows.
        assertTrue(text.contains("REKAP KEHADIRAN") && text.contains("A$stamp") && text.contains("Total: 2"))
        assertEquals("Mencetak ke RPP02...", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Tutup").performClick()

        // Opens the share menu and picks a format, then takes the chooser intent the activity
        // started and unwraps the inner SEND intent and its stream Uri. It then reads the shared
        // file from cacheDir. nextStartedActivity consumes the intent, so each call sees its own
        // share.
        fun shared(choice: String): Pair<Intent, String> {
            rule.onNodeWithContentDescription("Share").performClick()
            rule.onNodeWithText(choice).performClick()
            val chooser = shadowOf(rule.activity).nextStartedActivity
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("${ctx.packageName}.FileProvider", uri.authority)
            // file_paths.xml maps "cache" to the cache folder
            return send to File(ctx.cacheDir, uri.path!!.removePrefix("/cache/")).readText()
        }
        val (csvIntent, csv) = shared("CSV (Tabel / Excel)")
        assertEquals("text/csv", csvIntent.type)
        // The CSV starts with a header beginning tanggal,kode_karyawan,nama_karyawan, and each row
        // keeps that column order.
        assertTrue(csv.lines().first().startsWith("tanggal,kode_karyawan,nama_karyawan"))
        assertTrue(csv.contains("$today,A$stamp,Ani $stamp"))
        val (_, json) = shared("JSON (Format Lokal)")
        val rows: List<Map<String, Any?>> = Gson().fromJson(json, object : TypeToken<List<Map<String, Any?>>>() {}.type)
        // The JSON export keeps the rows ordered by time_in: A at 07:00, then B at 07:10.
        assertEquals(listOf("A$stamp", "B$stamp"), rows.map { it["kode_karyawan"] })

        FakeNfc.enable(rule.activity)
        rule.onNodeWithContentDescription("NFC").performClick()
        waitForText("Tempelkan tag NFC")
        // The test requires present to return true before it waits for the screen's success
        // message.
        val tag = FakeNdefTag()
        assertTrue(tag.present(rule.activity))
        waitForText("Berhasil menulis data absensi")
        // The written message must hold a single record whose payload contains both employees'
        // codes.
        val payload = tag.message!!.records.single().payload.decodeToString()
        assertTrue(payload.contains("A$stamp") && payload.contains("B$stamp"))
        rule.onNodeWithText("OK").performClick()
    }
}

/*
 * Drives the transport (muat) screens end to end under Robolectric against the stub server. setUp
 * logs in as a KRT user, syncs the master data caches, seeds today's attendance for loader K3001,
 * empties the local and draft transport stores, and then builds one FormPengangkutanViewModel that
 * all routes share. showMuat hosts the list, form, detail and SPB screens in one Compose state
 * machine, so a test can start on any route. header and card prepare the form header and the NFC
 * cards that the detail screen scans. Every wait goes through settle, which polls because the
 * app's work runs on both the main looper and IO. Each test checks the UI text and also the
 * stores, the worker upload, the server rows or the printed bytes.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.network.SyncController
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.FakeMifareCard
import com.smart.harvestingapp.testing.FakeNfc
import com.smart.harvestingapp.testing.FileProviderRoots
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.panen.writePanenPayloadToTag
import com.smart.harvestingapp.ui.pengangkutan.components.LocationData
import com.smart.harvestingapp.ui.pengangkutan.components.TkbmData
import com.smart.harvestingapp.ui.pengangkutan.components.VehicleData
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.EmployeeDto
import com.smart.harvestingapp.ui.pengangkutan.viewmodel.FormPengangkutanViewModel
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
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
import java.util.UUID

/**
 * Robolectric supplies a real Application with a files area, plus shadows for permissions and
 * Bluetooth, and the tests drive these shadows directly.
 */
@RunWith(RobolectricTestRunner::class)
class PengangkutanScreensTest {
    /**
     * The rule launches a bare ComponentActivity; showMuat sets its content, and the fake cards
     * are presented to composeRule.activity.
     */
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The stores write under this context's filesDir and cacheDir, so setUp must reset them before
     * every test.
     */
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(ctx)
    private val api = ApiClient.createApiService(session)
    /**
     * Formatted with Locale.US so the digits stay ASCII; the same value is written into the
     * attendance cache, the cards and the drafts, so the screens treat them all as today.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * lateinit because it is built at the end of setUp, after the caches and stores are prepared;
     * every showMuat route receives this same instance, so list, form and detail share one state.
     */
    private lateinit var vm: FormPengangkutanViewModel

    @Before
    fun setUp() = runBlocking {
        FileProviderRoots.forget()
        StubServer.ensureStarted()
        // With SynchronousExecutor, WorkManager runs any work the app enqueues inline on the
        // calling thread instead of in the background.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The !! makes setUp fail at once if the stub answers the login without a token or a user.
        val res = api.login(LoginRequest("krt01", "krt123"))
        session.saveLoginFromUser(res.token!!, res.user!!)
        // Fills the business unit, employee, vehicle and field caches for EST1/AFD01; the tests
        // later expect DT01, Lukman Sopir and the A01 block data to appear in the screens.
        for (mode in listOf(SyncController.SyncMode.BUSINESS_UNIT, SyncController.SyncMode.EMPLOYEE, SyncController.SyncMode.VEHICLE, SyncController.SyncMode.FIELD)) {
            SyncController().sync(ctx, api, session, mode, "EST1", "AFD01")
        }
        // Today's attendance of a loader of the KRT's gang, as the attendance store keeps it
        File(File(ctx.filesDir, "sync_cache"), "attendance_local.json").writeText(Gson().toJson(listOf(mapOf(
            "tanggal" to today, "kode_karyawan" to "K3001", "nama_karyawan" to "Imam Muat", "fcba" to "EST1",
            "section" to "AFD01", "kemandoran" to "BM01"
        ))))
        // Both stores are emptied so that rows or drafts from an earlier test cannot reach the
        // list, the duplicate checks or the single() assertions.
        PengangkutanLocalStore.saveLocal(ctx, emptyList())
        PengangkutanDraftStore.clearDrafts(ctx)
        // A fresh view model per test keeps form state from leaking between tests.
        vm = FormPengangkutanViewModel(ctx)
    }

    /** The transport routes as MainTabs joins them. */
    private fun showMuat(start: String = "list") {
        composeRule.setContent {
            HarvestingAppTheme {
                // screen starts at the requested route and is kept in remember so it survives
                // recomposition; "list", "form" and "detail" are matched explicitly, and any other
                // value shows the SPB screen.
                var screen by remember { mutableStateOf(start) }
                // Holds the transport number that the detail screen hands over, so SpbScreen opens
                // on that transport.
                var spbFor by remember { mutableStateOf<String?>(null) }
                val scope = rememberCoroutineScope()
                // onAddNew resets the view model before it switches route; onContinueDraft first
                // awaits loadDraft inside the scope, so the form opens already filled. From
                // detail, type "1" returns to the list and every other type goes to the SPB
                // screen.
                when (screen) {
                    "list" -> PengangkutanScreen(session, api, onBack = {}, onAddNew = { vm.resetForm(); screen = "form" },
                        onContinueDraft = { id -> scope.launch { vm.loadDraft(ctx, id); screen = "form" } })
                    "form" -> FormPengangkutanScreen(onBack = {}, onNextToDetailMuat = { screen = "detail" }, viewModel = vm)
                    "detail" -> DetailMuatScreen(onBack = {}, onNavigateToSpb = { no, type ->
                        spbFor = no; screen = if (type != "1") "spb" else "list"
                    }, viewModel = vm)
                    else -> SpbScreen(session, api, spbFor)
                }
            }
        }
    }

    /**
     * substring lets a partial match count, for rows whose text holds more than the searched
     * value.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        settle { composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the app's coroutines (main looper and IO) run until [done]. */
    private fun settle(done: () -> Boolean) {
        // At most 150 rounds of an idle wait plus 100 ms, so about 15 seconds of sleeping before
        // the test fails. The sleep gives work on IO threads time to finish between idle checks.
        repeat(150) {
            composeRule.waitForIdle()
            // The condition is checked after every idle wait, so settle returns as soon as the
            // condition holds.
            if (done()) return
            Thread.sleep(100)
        }
        // Throwing AssertionError reports a timeout as a test failure.
        throw AssertionError("condition not reached")
    }

    /**
     * Fills the header through the view model and skips the form UI: type Langsung, a PKS
     * destination, vehicle DT01, driver K4001 and loader K3001, who is in the attendance seeded in
     * setUp. The tests that open the detail screen directly need this header, and the scan test
     * later reads PKS1 and K4001 back from the saved draft.
     */
    private fun header() {
        vm.updateSelectedType("Langsung")
        vm.addLocation(LocationData("Pabrik Kelapa Sawit Satu", "PKS", "PKS1", "PT01"))
        vm.addVehicle(VehicleData("DT01", "BM 8123 AB"))
        vm.confirmDriver(EmployeeDto("K4001", "Lukman Sopir", "WS1", "DRIVER"))
        vm.addTkbm(TkbmData("K3001", "Imam Muat"))
    }

    /**
     * Writes a harvest payload as JSON onto a new fake Mifare card. With the default jjg of 20,
     * the card carries t_jjg 20, 18 normal, 1 mentah, 1 abnormal and 3 brodolan, all dated today
     * in EST1/AFD01 block A01.
     */
    private fun card(doc: String, jjg: Int = 20) = FakeMifareCard().also {
        writePanenPayloadToTag(it.tag, Gson().toJson(mapOf(
            "nodokumen" to doc, "tanggal" to today, "kebun" to "EST1", "afdeling" to "AFD01", "blok" to "A01", "tph" to "001",
            "t_jjg" to jjg, "jjg_normal" to jjg - 2, "mentah" to 1, "abnormal" to 1, "brodolan" to 3
        )))
    }

    @Test
    fun muatListSyncsADayFromTheServerAndExportsIt() {
        // Yesterday formatted as ddMMyy, which is the date part of the document numbers that the
        // list shows.
        val yesterday = SimpleDateFormat("ddMMyy", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))
        showMuat()
        // Moves the list back one day before syncing, so that yesterday's server rows are pulled.
        composeRule.onNodeWithContentDescription("Previous").performClick()
        composeRule.onNodeWithContentDescription("Sync").performClick()
        waitFor("Sinkronisasi Berhasil")
        composeRule.onNodeWithText("OK").performClick()
        // The test expects this number to appear on exactly two nodes after the sync.
        assertEquals(2, composeRule.onAllNodesWithText("EST1/01/ANGKUT/$yesterday/0001").fetchSemanticsNodes().size)

        composeRule.onNodeWithContentDescription("Ekspor").performClick()
        // The export goes to cacheDir under a MUAT-EST1AFD01- prefix; single() fails if there is
        // no such file or more than one.
        val export = ctx.cacheDir.listFiles()!!.single { it.name.startsWith("MUAT-EST1AFD01-") }
        assertTrue(export.readText().contains("EST1/01/A01-2/$yesterday/0002"))
    }

    @Test
    fun newTransportIsRefusedWhileADraftIsOpenAndTheHeaderFormFillsFromTheCaches() = runBlocking {
        val draftId = "DRAF05"
        // A Draft row is stored before the screen opens, so the list shows it and offers to
        // continue it.
        PengangkutanDraftStore.addDraft(ctx, PengangkutanDto(0L, draftId, "", "DOC-OPEN", today, "K1002", null, "K4001", "Lukman Sopir", "K3001", "Imam Muat",
            type_pengangkutan = 2, kode_kendaraan = "DT01", nama_kendaraan = null, fcba = "EST1", pabrik_tujuan = "PKS1", afdeling = "AFD01",
            totaljanjang = "5", output = "5", janjangnormal = "5", etd = null, status_pengangkutan = "Draft", flag = "0", no_pol = "BM 8123 AB"))
        showMuat()
        // While a draft exists, Tambah shows a warning containing "Masih ada DRAFT" and does not
        // open the form.
        composeRule.onNodeWithContentDescription("Tambah").performClick()
        waitFor("Masih ada DRAFT", substring = true)
        composeRule.onNodeWithText("OK").performClick()
        // Continue the draft: the form opens with its header
        composeRule.onNodeWithText("Lanjutkan $draftId").performClick()
        waitFor("Lukman Sopir")
        // The vehicle plate must also come from the draft header.
        composeRule.onNodeWithText("BM 8123 AB").assertExists()

        // A new transport once the draft is gone
        PengangkutanDraftStore.clearDrafts(ctx)
        // Resets the shared view model while the form is still on screen, so the picker flow below
        // starts from an empty header.
        vm.resetForm()
        // Choosing Langsung from the type dropdown is what makes the PKS destination available to
        // pick.
        composeRule.onNodeWithText("-Pilih-").performClick()
        composeRule.onNodeWithText("Langsung").performClick()
        waitFor("Pabrik Kelapa Sawit Satu")
        composeRule.onNodeWithText("Pabrik Kelapa Sawit Satu").performClick()
        // Two "Tambah" buttons are on screen: the test uses index 0 to add the vehicle and index 1
        // to add the loader.
        composeRule.onAllNodesWithText("Tambah")[0].performClick()
        waitFor("DT01")
        composeRule.onNodeWithText("DT01").performClick()
        // The driver option is awaited only after the vehicle has been picked.
        waitFor("Lukman Sopir")
        composeRule.onNodeWithText("Lukman Sopir").performClick()
        composeRule.onAllNodesWithText("Tambah")[1].performClick()
        waitFor("Imam Muat")
        composeRule.onNodeWithText("Imam Muat").performClick()
        composeRule.onNodeWithText("Simpan").performClick()
        composeRule.waitForIdle()
        // After Simpan, the header filled through the pickers must pass the view model's own
        // validation.
        assertTrue(vm.isFormValid())
        // Scrolls the first scrollable container until Lanjutkan is in view, because it can lie
        // below the visible area of the test window.
        composeRule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Lanjutkan"))
        composeRule.onNodeWithText("Lanjutkan").performClick()
        // The detail screen opens with an empty scan list.
        waitFor("Hasil Scan (0)")
    }

    @Test
    fun scannedDoketsAreCheckedSavedToTheDraftAndDeleted() = runBlocking {
        FakeNfc.enable(ctx)
        header()
        // DOC-LOCAL is stored as an already transported row, so scanning its card hits the check
        // against local data.
        PengangkutanLocalStore.saveLocal(ctx, listOf(PengangkutanDto(7L, "EST1201", "", "DOC-LOCAL", today, "K1002", null, "K4001", null, "K3001", null,
            type_pengangkutan = 2, kode_kendaraan = "DT01", nama_kendaraan = null, fcba = "EST1", pabrik_tujuan = "PKS1", afdeling = "AFD01",
            totaljanjang = "9", output = "9", janjangnormal = "9", etd = null, status_pengangkutan = "OK", flag = null)))
        showMuat("detail")
        val first = card("DOC-A")
        // present must report true for the scan to reach the screen.
        assertTrue(first.present(composeRule.activity))
        waitFor("DOC-A")
        // The same card again is refused, and so is a doket already transported
        first.present(composeRule.activity)
        waitFor("Dokumen Sudah Ada")
        composeRule.onNodeWithText("OK").performClick()
        // A document that already exists in local data shows its own prompt; choosing BATAL keeps
        // it out of the scan list.
        card("DOC-LOCAL").present(composeRule.activity)
        waitFor("Dokumen Sudah Ada di Data Lokal")
        composeRule.onNodeWithText("BATAL").performClick()
        assertEquals(listOf("DOC-A"), vm.scannedItems.map { it.noDokumen })

        composeRule.onNodeWithText("Simpan Draft").performClick()
        // The draft is saved asynchronously, so the test polls the store until DOC-A appears.
        settle { runBlocking { PengangkutanDraftStore.loadDrafts(ctx) }.any { it.nodokumen == "DOC-A" } }
        val draft = runBlocking { PengangkutanDraftStore.loadDrafts(ctx) }.single()
        assertEquals("PKS1", draft.pabrik_tujuan)
        assertEquals("K4001", draft.kode_karyawan_driver)
        // output comes from the card's t_jjg of 20.
        assertEquals("20", draft.output)

        composeRule.onNodeWithContentDescription("Delete").performClick()
        composeRule.onNodeWithText("HAPUS").performClick()
        // After confirming HAPUS, the test polls until the store holds no drafts.
        settle { runBlocking { PengangkutanDraftStore.loadDrafts(ctx) }.isEmpty() }
    }

    @Test
    fun poolLoadsWithOutputLeftAreAddedToTheDraft() = runBlocking {
        header()
        // A type 1 load bound for TPH with 12 janjang output, the kind of row the pool offers.
        val pool = PengangkutanDto(0L, "EST1101122600009", "", "DOC-POOL", today, "K1002", null, "K4001", null, "K3001", null,
            type_pengangkutan = 1, kode_kendaraan = "DT01", nama_kendaraan = null, fcba = "EST1", pabrik_tujuan = "TPH", afdeling = "AFD01",
            totaljanjang = "12", output = "12", janjangnormal = "12", etd = null, status_pengangkutan = "Selesai", flag = null)
        // A second pool load, DOC-DONE, is stored under its own number.
        PengangkutanLocalStore.saveLocal(ctx, listOf(pool, pool.copy(nopengangkutan = "EST1101122600010", nodokumen = "DOC-DONE", output = "4")))
        // DOC-DONE was carried on in full already
        PengangkutanLocalStore.saveLocal(ctx, PengangkutanLocalStore.loadLocal(ctx) + pool.copy(nopengangkutan = "X", nodokumen = "DOC-DONE", output = "4", type_pengangkutan = 2))
        // By now the store also holds a type 2 row for DOC-DONE, so that document counts as
        // already carried on in full.
        showMuat("detail")
        composeRule.onNodeWithTag("pool").performClick()
        waitFor("EST1101122600009", substring = true)
        // The pool must not list the load whose document was carried on already.
        assertTrue(composeRule.onAllNodesWithText("EST1101122600010", substring = true).fetchSemanticsNodes().isEmpty())
        composeRule.onNodeWithText("EST1101122600009", substring = true).performClick()
        waitFor("DOC-POOL")
        // Ticks the document's toggle and then adds it with Tambahkan.
        composeRule.onNode(isToggleable()).performClick()
        composeRule.onNodeWithText("Tambahkan").performClick()
        // Polls until the view model's session draft list holds the pool document.
        settle { vm.sessionDraftItems.any { it.nodokumen == "DOC-POOL" } }
        val added = runBlocking { PengangkutanDraftStore.loadDrafts(ctx) }.single()
        // The added row takes type 2 and the header's destination PKS1 instead of the pool's type
        // 1 and TPH, and it keeps the pool's output of 12.
        assertEquals(2, added.type_pengangkutan)
        assertEquals("12", added.output)
        assertEquals("PKS1", added.pabrik_tujuan)
    }

    @Test
    fun submitShowsTheRecapStoresUploadsAndTheSpbIsIssuedOnTheServer() = runBlocking {
        FakeNfc.enable(ctx)
        header()
        showMuat("detail")
        // nanoTime makes the document unique, so server rows left by earlier runs on the stub
        // cannot match it.
        val doc = "EST1/01/A01-9/${System.nanoTime()}"
        card(doc, jjg = 20).present(composeRule.activity)
        waitFor(doc)
        // Selesai opens the recap for the scanned items.
        composeRule.onNodeWithText("Selesai").performClick()
        // janjang = 20 - 18 normal - 1 mentah; A01 planted 2012 at BJR 18.5
        waitFor("A01 | 2012 | 1 | 18.5 | 19")
        // The planned transport number is built here the same way the test expects the app to
        // build it.
        val mmyy = SimpleDateFormat("MMyy", Locale.getDefault()).format(Date())
        // EST1201, then month and two-digit year, then 00001: a month 03 of year 26 would give
        // EST1201032600001.
        val planned = "EST1201${mmyy}00001"
        composeRule.onNodeWithText("No. Pengangkutan: $planned").assertExists()
        // Submit stores the transport and, because this type is not "1", moves on to the SPB
        // screen for the planned number.
        composeRule.onNodeWithText("Submit").performClick()
        waitFor("Terbitkan SPB $planned")
        val stored = PengangkutanLocalStore.loadLocal(ctx).single { it.nodokumen == doc }
        assertEquals(planned, stored.nopengangkutan)
        assertEquals("Selesai", stored.status_pengangkutan)
        // The submit also clears every draft.
        assertTrue(PengangkutanDraftStore.loadDrafts(ctx).isEmpty())

        // Runs the upload worker directly; a server id above zero afterwards shows that the row
        // was uploaded.
        TestListenableWorkerBuilder<PengangkutanSyncWorker>(ctx).build().doWork()
        assertTrue(PengangkutanLocalStore.loadLocal(ctx).single { it.nodokumen == doc }.id > 0)

        composeRule.onNodeWithText("Nomor SPB").performTextInput("SPB-T-1")
        composeRule.onNodeWithText("Simpan SPB").performClick()
        // Saving the SPB is asynchronous, so the test polls until the local row carries the new
        // number.
        settle { runBlocking { PengangkutanLocalStore.loadLocal(ctx) }.single { it.nodokumen == doc }.nospb == "SPB-T-1" }
        val remote = api.getPengangkutans(mapOf("nodokumen" to doc)).body()!!.data!!.single()
        assertEquals("SPB-T-1", remote.nospb)
        // The server row has the SPB number and a non-blank etd.
        assertFalse(remote.etd.isNullOrBlank())
        waitFor("Rekap $planned")

        // Print the SPB on the paired printer
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The application's adapter is shadowed, enabled, and given the printer as its only bonded
        // device.
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        composeRule.onNodeWithText("Print").performClick()
        // The output sink of the printer's RFCOMM socket collects the bytes that the app writes
        // when it prints.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        settle { sink.available() > 0 }
        // Waits until the first bytes arrive, then sleeps 200 ms so the rest of the print lands
        // before reading.
        Thread.sleep(200)
        // Reads every available byte and decodes it as UTF-8 text.
        val printed = ByteArray(sink.available()).also { sink.read(it) }.decodeToString()
        assertTrue(printed.contains("SPB SPB-T-1") && printed.contains("No. Pengangkutan: $planned"))
    }
}

/*
 * Drives the doket harvest form end to end under Robolectric against the stub server. setUp logs
 * in with a kebun unique to the test, seeds one cached TPH and one attendance record for today,
 * grants location and Bluetooth permissions, and places the device beside that TPH. Each test
 * opens the form with open, usually fills it with fillAndSave, then checks what reached
 * PanenLocalStore, the printer socket, an NFC card or the server. Uploads run only when
 * runQueuedSync releases the queued one-time WorkManager job, so server-side checks come after the
 * UI flow. The closed flag records that the form's close callback ran.
 */
package com.smart.harvestingapp.ui.panen

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.HarvestData
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.FakeMifareCard
import com.smart.harvestingapp.testing.FakeNfc
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.absensi.writeLocalAttendance
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DoketPanenFormTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = SessionStore(ctx)
    private val api = ApiClient.createApiService(store)
    // A kebun of its own per test, so document numbers start at 0001.
    private val fcba = "F" + System.nanoTime().toString(36).uppercase()
    /**
     * Same yyyy-MM-dd form as the attendance tanggal and the duplicate row, so both count as
     * today's records.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Expected document numbers are this prefix plus a four-digit counter. For example, kebun FABC
     * on 5 Jan 2026 gives "FABC/01/A01-1/050126/", and the first doket is
     * "FABC/01/A01-1/050126/0001".
     */
    private val docPrefix = "$fcba/01/A01-1/${SimpleDateFormat("ddMMyy", Locale.US).format(Date())}/"
    /**
     * Set to true only by the trailing lambda passed to the form in open.
     */
    private var closed = false

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        // SynchronousExecutor runs work on the calling thread, but the test driver still holds
        // each job until runQueuedSync marks its constraints and delay as met.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val res = api.login(LoginRequest("krp01", "krp123"))
        // The user's fcba is replaced by the per-test kebun, so the session, TPH cache, attendance
        // and expected document numbers all share one kebun.
        store.saveLoginFromUser(res.token!!, res.user!!.copy(fcba = fcba))
        // Clears rows left by an earlier test, so stored() sees only what this test saves.
        PanenLocalStore.saveLocalPanen(ctx, emptyList())
        // TPH 001 at 0.5082,101.4020 in ancak A01-1 is the TPH the form is opened on, and its
        // coordinates are the reference for the distance check.
        PanenLocalStore.saveCachedTph(ctx, listOf(TphDto(1, "001", "A01", "A01-1", fcba, "AFD01", "0.5082,101.4020", "NORMAL", "TRUE")))
        // This attendance row is what lets K2001 be chosen as harvester, and its noancak reappears
        // in the saved doket.
        writeLocalAttendance(ctx, listOf(mapOf(
            "tanggal" to today, "fcba" to fcba, "section" to "AFD01", "kemandoran" to "PN01", "kode_karyawan" to "K2001",
            "nama_karyawan" to "Budi Pemanen", "noancak" to "A01-1", "attendance_type" to "NORMAL", "time_in" to "07:00"
        )))
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        // About 0.00005 degrees off in each axis, so roughly 8 m from TPH 001 and well inside the
        // distance check.
        standAt(0.50825, 101.40205)
        Unit
    }

    /**
     * Replaces the GPS provider's last known fix on the shadow LocationManager and stamps it with
     * the current time.
     */
    private fun standAt(lat: Double, lon: Double) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
    }

    /**
     * The first five arguments match the TPH, field, kebun, afdeling and kemandoran seeded in
     * setUp. The trailing lambda is the close callback.
     */
    private fun open() = rule.setContent {
        HarvestingAppTheme { DoketPanenFormContent("001", "A01", fcba, "AFD01", "PN01", "KRP", "Rina", "K1001") { closed = true } }
    }

    /**
     * Matches any node whose text contains the string and waits up to 60 s before failing.
     */
    private fun waitForText(text: String) = rule.waitUntil(60_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until the ancak counter is shown, then picks K2001 and enters 42 janjang and 6 kg
     * brondolan. These values come back as the stored row's output "42" and brondol "6".
     */
    private fun fillAndSave() {
        waitForText("Ancak: 1")
        rule.onNodeWithText("Pilih Pemanen").performClick()
        rule.onNodeWithText("K2001 - Budi Pemanen").performClick()
        rule.onNodeWithTag("Jumlah Janjang").performTextInput("42")
        rule.onNodeWithTag("Brondolan (kg)").performTextInput("6")
        rule.onNodeWithText("Simpan").performClick()
    }

    /**
     * Blocks the test thread on the suspend loader, so it can be used inside waitUntil predicates.
     */
    private fun stored(): List<HarvestingDto> = runBlocking { PanenLocalStore.loadLocalPanen(ctx) }

    /**
     * Saving a doket queues a single job under this unique name, and single() fails if there is
     * none or more than one. The driver releases the job, then the loop polls up to 200 times at
     * 50 ms intervals, about 10 s, for a finished state.
     */
    private fun runQueuedSync(): WorkInfo {
        val wm = WorkManager.getInstance(ctx)
        val id = wm.getWorkInfosForUniqueWork("panen_sync_one_time").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        driver.setAllConstraintsMet(id)
        driver.setInitialDelayMet(id)
        repeat(200) {
            val info = wm.getWorkInfoById(id).get()!!
            if (info.state.isFinished) return info
            Thread.sleep(50)
        }
        error("panen work did not finish")
    }

    @Test
    fun newDoketIsNumberedPrintedWithItsQrStoredAndUploaded() {
        // The adapter is enabled and reports one bonded device, which the form's Print output
        // uses. outputStreamSink collects every byte written to that device's RFCOMM socket.
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        open()
        fillAndSave()
        waitForText("Pilih Output")
        rule.onNodeWithText("Print").performClick()
        // The row is written after Print is chosen, so the wait replaces a fixed delay.
        rule.waitUntil(30_000) { stored().isNotEmpty() }
        val row = stored().single()
        // A kebun with no earlier doket starts its counter at 0001.
        assertEquals(docPrefix + "0001", row.nodokumen)
        // created_by comes from the logged-in user, and a new doket starts as Draft.
        assertEquals(listOf("K2001", "42", "6", "A01-1", "Draft", "krp01"), listOf(row.kode_karyawan, row.output, row.brondol, row.noancak, row.status_harvesting, row.created_by))
        waitForText("SELESAI")
        // read returns the byte count taken from the sink, and only that many bytes are decoded.
        val printed = ByteArray(4096).let { buf -> String(buf, 0, sink.read(buf), Charsets.UTF_8) }
        assertTrue(printed.contains("DOKET PANEN") && printed.contains(docPrefix + "0001"))
        // The QR code: GS ( k store-data command with the document number
        assertTrue(printed.contains("\u001D(k") && printed.contains("1P0" + docPrefix))

        // Releases the sync queued by the save. The server lookup below then proves the upload
        // happened.
        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync().state)
        val uploaded = runBlocking { api.getPanens(mapOf("nodokumen" to row.nodokumen!!)).body()!!.data!!.single() }
        // Converted through Double so that "42" and a decimal form such as "42.0" compare equal.
        assertEquals("42", uploaded.output?.toDouble()?.toInt().toString())

        rule.onNodeWithText("SELESAI").performClick()
        assertTrue(closed)
    }

    @Test
    fun formRefusesAMissingHarvesterATphTooFarAwayAndADuplicate() {
        open()
        waitForText("Ancak: 1")
        rule.onNodeWithTag("Jumlah Janjang").performTextInput("10")
        rule.onNodeWithText("Simpan").performClick()
        // Janjang is filled but no harvester is picked, so saving stops at a toast.
        assertEquals("Pilih pemanen terlebih dahulu", ShadowToast.getTextOfLatestToast())

        standAt(0.5200, 101.4020) // about 1.3 km north of TPH 001
        rule.onNodeWithText("Pilih Pemanen").performClick()
        rule.onNodeWithText("K2001 - Budi Pemanen").performClick()
        rule.onNodeWithText("Simpan").performClick()
        // The refusal shows a dialog naming the TPH, and dismissing it must leave the store empty.
        waitForText("Validasi Jarak TPH")
        waitForText("dari TPH 001")
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        assertTrue(stored().isEmpty())

        // An already synced doket for the same harvester, kebun, afdeling, TPH and date. Saving
        // the same harvester again must be refused as a duplicate.
        val earlier = HarvestingDto(1, "X", today, "K2001", "Budi", fcba = fcba, afdeling = "AFD01", tph = "001",
            fieldcode = "A01", output = "3", brondol = "0", status_harvesting = "Synced")
        runBlocking { PanenLocalStore.saveLocalPanen(ctx, listOf(earlier)) }
        // Back beside the TPH, so only the duplicate check can refuse this save.
        standAt(0.50825, 101.40205)
        rule.onNodeWithText("Simpan").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast().orEmpty().contains("sudah tercatat") }
        // The seeded row is still the only one, and the form added nothing.
        assertEquals(listOf("X"), stored().map { it.nodokumen })
    }

    @Test
    fun doketWrittenToCardIsVerifiedRewrittenCleanlyThenSavedWithTheCardId() {
        FakeNfc.enable(rule.activity)
        // Block 1 holds the card's header text with the kebun and card number 07. The saved
        // card_id is built from these as "$fcba-07".
        val card = FakeMifareCard().apply { writeText(1, "FCBA: $fcba CARD_ID: 07") }
        open()
        fillAndSave()
        waitForText("Pilih Output")
        rule.onNodeWithText("NFC").performClick()
        waitForText("Tempelkan kartu NFC")
        assertTrue(card.present(rule.activity))
        waitForText("Tempelkan kartu lagi untuk verifikasi")
        card.blocks[8][0] = 0 // the card lost its header before the verifying tap
        assertTrue(card.present(rule.activity))
        // A verification mismatch stores nothing, so a doket never exists without matching card
        // content.
        waitForText("Isi kartu tidak sama dengan data doket.")
        assertTrue(stored().isEmpty())
        // The rewrite needs two more taps, write and verify, before the row appears.
        rule.onNodeWithText("Bersihkan & Tulis Ulang").performClick()
        rule.waitForIdle()
        assertTrue(card.present(rule.activity))
        waitForText("Tempelkan kartu lagi untuk verifikasi")
        assertTrue(card.present(rule.activity))
        rule.waitUntil(30_000) { stored().isNotEmpty() }
        val row = stored().single()
        assertEquals("$fcba-07", row.card_id)
        // Reads the payload back from the card and parses it as HarvestData. tJjg is an Int, so it
        // is compared with 42, not "42".
        val onCard = Gson().fromJson(readPanenPayloadFromTag(card.tag), HarvestData::class.java)
        assertEquals(listOf(row.nodokumen, 42, "K2001"), listOf(onCard.noDokumen, onCard.tJjg, onCard.kodeKaryawan))
        // After a verified write the form closes itself, with no SELESAI click needed.
        rule.waitUntil(10_000) { closed }
    }
}

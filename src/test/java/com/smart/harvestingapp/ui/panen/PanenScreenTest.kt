/*
 * Drives the harvest list screen, PanenScreen, under Robolectric against the stub server. Each
 * test logs in as ast01 or krp01, seeds rows locally with row or on the server with serverRow,
 * opens the screen and reads its Doket and Janjang totals through expectTotals. With krp01 the
 * screen syncs on opening, so server rows appear and local rows are uploaded. Every row carries a
 * kebun built from stamp, so rows other tests leave on the shared server stay out of the totals.
 * setUp empties the local list and installs a test WorkManager before each test.
 */
package com.smart.harvestingapp.ui.panen

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class PanenScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = SessionStore(ctx)
    private val api = ApiClient.createApiService(store)
    private val stamp = System.nanoTime().toString(36).uppercase()
    // Every test works in a kebun of its own, so rows other tests leave on the shared server stay out.
    private val fcba = "T$stamp"
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val today = fmt.format(Date())
    /**
     * 24 hours before now, in the same yyyy-MM-dd form.
     */
    private val yesterday = fmt.format(Date(System.currentTimeMillis() - 86_400_000L))

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        PanenLocalStore.saveLocalPanen(ctx, emptyList())
        Unit
    }

    private suspend fun login(user: String, password: String) {
        val res = api.login(LoginRequest(user, password))
        // The user's fcba is replaced by the per-test kebun, so the screen's scope matches the
        // seeded rows.
        store.saveLoginFromUser(res.token!!, res.user!!.copy(fcba = fcba))
    }

    /**
     * Builds a local row for harvester K2001 at TPH 001 in kemandoran PN01 of this test's kebun.
     * status_tph and no_spb feed the screen's status filters.
     */
    private fun row(
        doc: String, tanggal: String = today, id: Long? = null, status: String = "Draft", statusTph: String? = null,
        spb: String? = null, output: String = "1", brondol: String = "0", nama: String = "Uji", afdeling: String = "AFD01"
    ) = HarvestingDto(
        id = id, nodokumen = doc, tanggal = tanggal, kode_karyawan = "K2001", nama_karyawan = nama, fcba = fcba,
        afdeling = afdeling, tph = "001", fieldcode = "A01", output = output, brondol = brondol,
        status_harvesting = status, kemandoran = "PN01", status_tph = statusTph, no_spb = spb
    )

    /**
     * Creates a row directly on the server as harvester K2002 at TPH 002 for today, sending every
     * field as a plain-text multipart part with no file.
     */
    private suspend fun serverRow(doc: String, output: String) {
        val fields = mapOf(
            "nodokumen" to doc, "tanggal" to today, "kode_karyawan" to "K2002", "fcba" to fcba, "afdeling" to "AFD01",
            "kemandoran" to "PN01", "tph" to "002", "fieldcode" to "A01", "output" to output
        ).mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        assertTrue(api.createPanenMultipart(fields, null).success)
    }

    private fun open() = rule.setContent { HarvestingAppTheme { PanenScreen(store, api, {}, {}) } }

    /**
     * Matching is exact by default, so waiting for "Doket: 4" is not satisfied by "Doket: 42".
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(60_000) {
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A one-off substring check with no waiting.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun expectTotals(count: Int, janjang: Int) {
        waitForText("Doket: $count")
        waitForText("Janjang: $janjang")
    }

    @Test
    fun listShowsTheDatesRowsWithTotalsSearchStatusScopeAndOpensADoket() = runBlocking {
        login("ast01", "ast123") // assistants upload nothing, so the rows stay as written
        // Yesterday's AFD01 rows A to D total 10+20+5+7 = 42 janjang and 2+3+1+0 = 6 brondol. E
        // adds 100 in AFD02, and F is today's only row with 1000.
        PanenLocalStore.saveLocalPanen(ctx, listOf(
            row("A-$stamp", yesterday, 101, "Synced", "SELESAI", "SPB1", "10", "2", "Ani"),
            row("B-$stamp", yesterday, 102, "Synced", "SELISIH", null, "20", "3", "Budi"),
            row("C-$stamp", yesterday, output = "5", brondol = "1", nama = "Cici"),
            row("D-$stamp", yesterday, 103, "Synced", "BELUM", null, "7", "0", "Dodi"),
            row("E-$stamp", yesterday, 104, "Synced", output = "100", afdeling = "AFD02"),
            row("F-$stamp", today, 105, "Synced", output = "1000")
        ))
        open()
        // The screen opens on today, so only F is counted.
        expectTotals(1, 1000)
        rule.onNodeWithContentDescription("Tanggal sebelumnya").performClick()
        // Moving to the previous day shows only AFD01's four rows, without E from AFD02.
        expectTotals(4, 42)
        waitForText("Brondol: 6")

        // Each status filter narrows yesterday's AFD01 rows: Selesai is A with 10, Selisih is B
        // with 20, Draft is C with 5, and Belum Diangkut is C and D with 5+7 = 12.
        for ((status, count, janjang) in listOf(
            Triple("Selesai", 1, 10), Triple("Selisih", 1, 20), Triple("Draft", 1, 5), Triple("Belum Diangkut", 2, 12)
        )) {
            rule.onNodeWithText(status).performClick()
            expectTotals(count, janjang)
        }
        rule.onNodeWithText("Semua").performClick()
        // Choosing AFD02 in the filter sheet leaves only E with 100. Choosing AFD01 again restores
        // 4 rows and 42 janjang.
        rule.onNodeWithContentDescription("Filter").performClick()
        waitForText("AFD02")
        rule.onNodeWithText("AFD02").performClick()
        rule.onNodeWithText("Tutup").performClick()
        expectTotals(1, 100)
        rule.onNodeWithContentDescription("Filter").performClick()
        // Only the clickable AFD01 node is the filter option, because the same text can appear
        // elsewhere on screen.
        rule.onNode(hasText("AFD01") and hasClickAction()).performClick()
        rule.onNodeWithText("Tutup").performClick()
        expectTotals(4, 42)

        // The search text matches only row B's name, so the totals drop to 1 row and 20 janjang.
        rule.onNode(hasSetTextAction()).performTextInput("Budi")
        expectTotals(1, 20)
        rule.onNodeWithText("B-$stamp").performClick()
        // Opening a doket replaces the list, so the totals line disappears.
        rule.waitUntil(10_000) { !shows("Doket: ") }
    }

    @Test
    fun syncOnOpenAndByHandPullsServerRowsAndUploadsLocalOnes() = runBlocking {
        login("krp01", "krp123")
        // One server row with 33 janjang and one unsent local row with 4. Opening syncs both ways,
        // giving 2 rows and 37 janjang, and the server now holds the local row's output.
        serverRow("S1-$stamp", "33")
        PanenLocalStore.saveLocalPanen(ctx, listOf(row("L1-$stamp", output = "4")))
        open()
        expectTotals(2, 37)
        assertEquals("4", api.getPanens(mapOf("nodokumen" to "L1-$stamp")).body()!!.data!!.single().output)

        // Added after opening, so only the manual sync can bring it in, giving 33+4+50 = 87
        // janjang.
        serverRow("S2-$stamp", "50")
        rule.onNodeWithContentDescription("Sinkronkan").performClick()
        waitForText("Sinkronisasi selesai")
        assertTrue(shows("3 data panen untuk $today"))
        rule.onNodeWithText("OK").performClick()
        expectTotals(3, 87)
    }

    @Test
    fun cekPanenComparesLocalRowsWithTheServer() = runBlocking {
        login("krp01", "krp123")
        serverRow("S1-$stamp", "33")
        open()
        expectTotals(1, 33)
        waitForText("Cek Panen")
        // after the sync: one more row only on the server, one only on the device
        serverRow("S2-$stamp", "8")
        // Appends an unsent local row without syncing, so the check sees one row on each side
        // only.
        PanenLocalStore.saveLocalPanen(ctx, PanenLocalStore.loadLocalPanen(ctx) + row("L1-$stamp", output = "4"))

        rule.onNode(hasText("Cek Panen") and hasClickAction()).performClick()
        rule.onNodeWithText("Cek").performClick()
        waitForText("Hanya di server 1", substring = true)
        // Local counts S1 and L1, Server counts S1 and S2, and L1 is the one unsent row.
        assertTrue(shows("Lokal 2 · Server 2 · Belum terkirim 1 · Tidak ada di server 0"))
        assertTrue(shows("S2-$stamp"))
        assertTrue(shows("L1-$stamp"))
    }

    @Test
    fun importOfAJsonExportAddsItsRows() = runBlocking {
        login("ast01", "ast123")
        // A JSON export of two unsent rows, with outputs 6 and 9.
        val file = File(ctx.cacheDir, "panen-export.json").apply {
            writeText(Gson().toJson(listOf(row("I1-$stamp", output = "6"), row("I2-$stamp", output = "9"))))
        }
        open()
        expectTotals(0, 0)
        // Import JSON starts a document picker for a result. The shadow activity answers it with
        // the export file's Uri.
        rule.onNodeWithContentDescription("Import JSON").performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertNotNull(request)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Two new rows give 6+9 = 15 janjang.
        expectTotals(2, 15)
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Import selesai: 2 data baru, 0 data diperbarui, 0 data dilewati", ShadowToast.getTextOfLatestToast())

        // the new-doket action opens the form in place of the list
        rule.onNode(hasText("Doket Baru"), useUnmergedTree = true).performClick()
        rule.waitUntil(10_000) { !shows("Doket: ") }
    }

    @Test
    fun pruneAlertFromDaySix() = runBlocking {
        login("krp01", "krp123")
        val lastMonth = fmt.format(Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time)
        // a file written before day 6 and read after a restart: nothing has pruned it yet
        File(ctx.filesDir, "sync_cache").mkdirs()
        File(ctx.filesDir, "sync_cache/panen_local.json")
            .writeText(Gson().toJson(listOf(row("OLD-$stamp", lastMonth, 77L, "Synced", output = "3"))))
        // Clears the store's in-memory cachedPanen, so the screen's next load reads the file
        // written above.
        PanenLocalStore::class.java.getDeclaredField("cachedPanen").apply { isAccessible = true }.set(null, null)
        open()
        // From day 6, opening the screen prunes the old row and shows the alert. Earlier in the
        // month, the row stays and no alert appears.
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 6) {
            waitForText("Data bulan lalu dibersihkan")
            assertTrue(PanenLocalStore.loadLocalPanen(ctx).none { it.nodokumen == "OLD-$stamp" })
        } else {
            waitForText("Cek Panen")
            assertTrue(!shows("Data bulan lalu dibersihkan"))
            assertEquals(1, PanenLocalStore.loadLocalPanen(ctx).count { it.nodokumen == "OLD-$stamp" })
        }
    }
}

/*
 * Exercises PanenLocalStore and PanenSyncScheduler against the stub server with a logged-in krp01
 * user. It covers the local doket list, upload through the queued one-time worker, the monthly
 * pull with reconcile, card ids, JSON import, pruning of earlier months, scope filters, key and
 * date helpers, and merging a local row with its uploaded copy. setUp starts the server, installs
 * a test WorkManager whose jobs wait for the test driver, logs in and empties the local list, so
 * each test starts with no rows. uniqueDoc adds a nanoTime suffix, so rows other runs leave on the
 * shared server never collide with these.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanenLocalStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(ctx)
    private val api = ApiClient.createApiService(session)
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val res = api.login(LoginRequest("krp01", "krp123"))
        session.saveLoginFromUser(res.token!!, res.user!!)
        // The local list is saved to storage and outlives a single test, so it is emptied here.
        PanenLocalStore.saveLocalPanen(ctx, emptyList())
        Unit
    }

    /**
     * Builds a doket in kebun EST1, afdeling AFD01, TPH 001, field A01 with output 12 and brondol
     * 3. By default it is a Draft row with no id, which counts as pending. Tests vary the
     * harvester, date, id, status, photo path and kemandoran.
     */
    private fun doket(
        doc: String, nik: String = "K2001", tanggal: String = today, id: Long? = null,
        status: String = "Draft", photo: String? = null, kemandoran: String? = "PN01"
    ) = HarvestingDto(
        id = id, nodokumen = doc, tanggal = tanggal, kode_karyawan = nik, nama_karyawan = null,
        fcba = "EST1", afdeling = "AFD01", tph = "001", fieldcode = "A01", output = "12", brondol = "3",
        status_harvesting = status, noancak = "A01-1", kemandoran = kemandoran, location = "0.5,101.4",
        local_image_path = photo
    )

    /**
     * Follows the kebun/01/ancak/ddMMyy/ document layout, with a "T" plus nanoTime suffix in place
     * of the counter.
     */
    private fun uniqueDoc() = "EST1/01/A01-1/${SimpleDateFormat("ddMMyy", Locale.US).format(Date())}/T${System.nanoTime()}"

    /**
     * singleOrNull returns null both when the server has no row for the document and when it has
     * several.
     */
    private suspend fun serverRow(doc: String) =
        api.getPanens(mapOf("nodokumen" to doc)).body()!!.data!!.singleOrNull()

    /**
     * Releases the one job under the one-time unique name and polls about 10 s, in 200 steps of 50
     * ms, until it finishes.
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
    fun addedDoketIsUploadedWithPhotoByTheQueuedWorker() = runBlocking {
        val doc = uniqueDoc()
        // A small file on disk whose path is stored as the row's local photo, so the upload has an
        // image to send.
        val photo = File(ctx.filesDir, "panen_photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39, 1, 2, 3)) }
        PanenLocalStore.addLocalPanen(ctx, doket(doc, photo = photo.absolutePath))
        // A freshly added Draft row without an id is pending, and adding it queues the one-time
        // sync.
        assertTrue(PanenLocalStore.isLocalPanenPending(PanenLocalStore.loadLocalPanen(ctx).single()))

        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync().state)

        val local = PanenLocalStore.loadLocalPanen(ctx).single { it.nodokumen == doc }
        assertFalse(PanenLocalStore.isLocalPanenPending(local))
        val remote = serverRow(doc)!!
        // The worker writes the server's id back into the local row.
        assertEquals(remote.id, local.id)
        assertEquals("12", remote.output)
        assertEquals("K1001", remote.kode_karyawan_kerani) // taken from the session when the row has none
        // The server keeps the uploaded photo under storage/panen/ and returns that path in
        // images.
        assertTrue(remote.images.orEmpty().startsWith("storage/panen/"))
        // the local photo path survives the merge with the server copy
        assertEquals(photo.absolutePath, local.local_image_path)
    }

    @Test
    fun monthPullAddsServerRowsAndReuploadsSyncedRowsMissingOnServer() = runBlocking {
        // A row only the server knows, and a row the device thinks is synced but the server lacks.
        val serverDoc = uniqueDoc()
        val fields = mapOf(
            "nodokumen" to serverDoc, "tanggal" to today, "kode_karyawan" to "K2002", "fcba" to "EST1",
            "afdeling" to "AFD01", "kemandoran" to "PN01", "tph" to "002", "fieldcode" to "A01", "output" to "21"
        ).mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        // Created directly on the server with no file part, so only the month pull can bring it to
        // the device.
        assertTrue(api.createPanenMultipart(fields, null).success)
        val lostDoc = uniqueDoc()
        // The local row says Synced with id 987654, but the server has never seen that document.
        PanenLocalStore.saveLocalPanen(ctx, listOf(doket(lostDoc, nik = "K2003", id = 987654L, status = "Synced")))

        // The month passed is the yyyy-MM part of today, for example "2026-01-05" becomes
        // "2026-01". The returned list is the merged local list after the pull and upload.
        val rows = PanenLocalStore.performFullSync(
            ctx, session, api, today.substring(0, 7), "EST1", "AFD01", "PN01", "PN01", true, "KRP"
        )

        val pulled = rows.single { it.nodokumen == serverDoc }
        assertEquals("21", pulled.output)
        assertEquals("Synced", pulled.status_harvesting)
        assertEquals("Agus Salim", pulled.nama_karyawan) // the name comes with the server row
        // demoted to Draft by the reconcile, then pushed again: now the server has it under a new id
        val lost = rows.single { it.nodokumen == lostDoc }
        val remoteLost = serverRow(lostDoc)!!
        assertEquals(remoteLost.id, lost.id)
        // The stale local id was replaced by the one the server assigned on re-upload.
        assertNotEquals(987654L, lost.id)
        assertFalse(PanenLocalStore.isLocalPanenPending(lost))
    }

    @Test
    fun cardIdIsSetLocallyAndSentToServer() = runBlocking {
        val doc = uniqueDoc()
        PanenLocalStore.saveLocalPanen(ctx, listOf(doket(doc)))
        // Uploads the Draft row now, so it has a server copy when its card id is sent later.
        PanenLocalStore.syncPendingLocalPanen(ctx, session, api)
        // a pending row is not sent; unknown documents and blank cards change nothing
        assertNull(PanenLocalStore.syncServerPanenCardId(ctx, api, doket(doc).copy(card_id = "X")))
        assertNull(PanenLocalStore.updateLocalPanenCardId(ctx, "no-such-doc", "CARD-1"))
        assertNull(PanenLocalStore.updateLocalPanenCardId(ctx, doc, "  "))

        // The document lookup ignores case and the card id is trimmed, so "doc.lowercase()" finds
        // the row and " CARD-1 " is stored as "CARD-1".
        val updated = PanenLocalStore.updateLocalPanenCardId(ctx, doc.lowercase(), " CARD-1 ")!!
        assertEquals("CARD-1", updated.card_id)
        // The row returned above is the uploaded one, so this time the card id goes to the server
        // as well as the local store.
        val synced = PanenLocalStore.syncServerPanenCardId(ctx, api, updated)!!
        assertEquals("CARD-1", synced.card_id)
        assertEquals("CARD-1", serverRow(doc)!!.card_id)
        assertEquals("CARD-1", PanenLocalStore.loadLocalPanen(ctx).single().card_id)
    }

    @Test
    fun importMergesJsonExportAndQueuesSync() = runBlocking {
        // DOC-A already exists locally with no output, so the import has something to replace.
        PanenLocalStore.saveLocalPanen(ctx, listOf(doket("DOC-A").copy(output = null)))
        // DOC-A uses a lowercase harvester code and should replace the local row. DOC-B has a
        // dd/MM/yyyy date and an id, and should be inserted. The third object has no nodokumen and
        // should be skipped.
        val json = """[
            {"nodokumen":"DOC-A","kode_karyawan":"k2001","tanggal":"$today","output":"30","status_harvesting":""},
            {"nodokumen":"DOC-B","kode_karyawan":"K2002","tanggal":"${today.substring(8, 10)}/${today.substring(5, 7)}/${today.substring(0, 4)}","id":15},
            {"kode_karyawan":"K2003","output":"5"}
        ]"""
        val result = PanenLocalStore.importLocalPanen(ctx, json)

        assertEquals(PanenImportResult(inserted = 1, replaced = 1, skipped = 1), result)
        val rows = PanenLocalStore.loadLocalPanen(ctx).associateBy { it.nodokumen }
        assertEquals(2, rows.size)
        assertEquals("30", rows["DOC-A"]!!.output)
        val b = rows["DOC-B"]!!
        // The dd/MM/yyyy date is stored in yyyy-MM-dd form.
        assertEquals(today, b.tanggal)
        assertEquals("Sent", b.status_harvesting) // an id and no status means it came from the server
        // The import queued exactly one one-time sync job under the unique name.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("panen_sync_one_time").get().size)

        // Blank text and text that is not JSON throw IllegalArgumentException. An empty array is
        // valid input and yields all-zero counts.
        for (bad in listOf("  ", "{not json")) {
            try {
                PanenLocalStore.importLocalPanen(ctx, bad)
                fail("import of '$bad' should fail")
            } catch (e: IllegalArgumentException) {
            }
        }
        assertEquals(PanenImportResult(0, 0, 0), PanenLocalStore.importLocalPanen(ctx, "[]"))
    }

    @Test
    fun pruneRemovesOnlyUploadedRowsOfEarlierMonthsFromDaySix() = runBlocking {
        val cal = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        val lastMonth = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        val photo = File(ctx.filesDir, "old.jpg").apply { writeBytes(byteArrayOf(1)) }
        // Only OLD-SYNCED is from an earlier month, has an id and is Synced. The Draft row with an
        // id, the pending row, the row with an unparseable date and this month's synced row all
        // stay.
        val rows = listOf(
            doket("OLD-SYNCED", tanggal = lastMonth, id = 5L, status = "Synced", photo = photo.absolutePath),
            doket("OLD-DRAFT", tanggal = lastMonth, id = 6L, status = "Draft"),
            doket("OLD-PENDING", tanggal = lastMonth),
            doket("OLD-BADDATE", tanggal = "kemarin", id = 7L, status = "Synced"),
            doket("NOW-SYNCED", id = 8L, status = "Synced")
        )
        PanenLocalStore.saveLocalPanen(ctx, rows)

        // The result depends on today's day of the month, so both outcomes are asserted.
        val fromDaySix = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 6
        // Read right after saveLocalPanen, so it already reflects any pruning the write did.
        val kept = PanenLocalStore.loadLocalPanen(ctx).map { it.nodokumen }
        // the write itself prunes, so the explicit prune finds nothing more to do
        assertFalse(PanenLocalStore.prunePreviousMonthPanenIfNeeded(ctx))
        if (fromDaySix) {
            assertEquals(listOf("OLD-DRAFT", "OLD-PENDING", "OLD-BADDATE", "NOW-SYNCED"), kept)
            // Pruning a row also deletes the photo file it points to.
            assertFalse(photo.exists())
        } else {
            assertEquals(rows.map { it.nodokumen }, kept)
            assertTrue(photo.exists())
        }
    }

    @Test
    fun scopeMatchingFollowsLevelAndKemandoranRules() {
        val row = doket("D1", id = 3L, status = "Synced", kemandoran = "PN01")
        // Defaults describe a call that matches row, with fcba EST1 and null for the sixth
        // argument. Each assertion changes one input.
        fun m(item: HarvestingDto = row, tanggal: String = today, afd: String? = "AFD01", kem: String? = "PN01", level: String? = "KRP") =
            PanenLocalStore.matchesPanenScopeRow(item, tanggal, "EST1", afd, kem, null, level)

        assertTrue(m(tanggal = today.substring(0, 7))) // a yyyy-MM filter matches the month
        assertFalse(m(tanggal = "1999-01-01"))
        assertTrue(m(afd = "Afd 01")) // afdeling compared after cleaning
        assertFalse(m(afd = "AFD02"))
        assertTrue(m(afd = "AFD02", level = "MGR")) // managers see every afdeling
        assertTrue(m(kem = "Kemandoran 1")) // trailing digits match
        assertFalse(m(kem = "PN02"))
        assertTrue(m(kem = "PN02", level = "AST")) // assistants are not narrowed by kemandoran
        // The "ALL" kemandoran filter matches any row.
        assertTrue(m(kem = "ALL"))
        // A synced row with a blank kemandoran fails a kemandoran filter, while a Draft row with
        // the same gap passes.
        assertFalse(m(item = row.copy(kemandoran = "")))
        assertTrue(m(item = row.copy(kemandoran = "", status_harvesting = "Draft")))
        // A different kebun never matches, here with the optional arguments left at their
        // defaults.
        assertFalse(PanenLocalStore.matchesPanenScopeRow(row, today, "EST2", "AFD01", "PN01"))

        // filterByScope: a blank fcba keeps everything; a kemandoran filter drops rows without one
        val list = listOf(row, row.copy(nodokumen = "D2", kemandoran = null), row.copy(nodokumen = "D3", fcba = "EST2"))
        assertEquals(3, PanenLocalStore.filterByScope(list, "", "AFD01", "PN01").size)
        assertEquals(listOf("D1"), PanenLocalStore.filterByScope(list, "EST1", "AFD01", "PN01").map { it.nodokumen })
        // At AST level, D2 is kept despite having no kemandoran, while D3 stays out because it is
        // in another kebun.
        assertEquals(listOf("D1", "D2"), PanenLocalStore.filterByScope(list, "EST1", "AFD01", "PN01", "AST").map { it.nodokumen })
    }

    @Test
    fun keysDatesAndMergeRules() {
        val base = doket("EST1/01/A01-1/010126/0001", id = null)
        // Without an id, the key is the lowercased document plus the lowercased harvester code.
        assertEquals("doc:est1/01/a01-1/010126/0001|nik:k2001", PanenLocalStore.panenStableKey(base))
        // An id takes precedence over the document and harvester.
        assertEquals("id:9", PanenLocalStore.panenStableKey(base.copy(id = 9L)))
        // A blank harvester code drops the nik part of the key.
        assertEquals("doc:est1/01/a01-1/010126/0001", PanenLocalStore.panenStableKey(base.copy(kode_karyawan = " ")))
        // With no document and no id, the key falls back to a "row:" form.
        assertTrue(PanenLocalStore.panenStableKey(base.copy(nodokumen = null)).startsWith("row:"))
        // A report row with id "0" is still keyed by its id.
        assertEquals("id:0", PanenLocalStore.reportRowStableKey(mapOf("id" to "0", "nodokumen" to "X")))
        // A map with neither id nor document gives an empty key.
        assertEquals("", PanenLocalStore.reportRowStableKey(mapOf("tph" to "1")))

        // A date-time, dd-MM-yyyy and dd/MM/yyyy all come out as yyyy-MM-dd. Anything else returns
        // the fallback argument unchanged.
        assertEquals("2026-01-05", PanenLocalStore.normalizeTanggalYmd("2026-01-05 07:00:00", ""))
        assertEquals("2026-01-05", PanenLocalStore.normalizeTanggalYmd("05-01-2026", ""))
        assertEquals("2026-01-05", PanenLocalStore.normalizeTanggalYmd("05/01/2026", ""))
        assertEquals("fb", PanenLocalStore.normalizeTanggalYmd("kemarin", "fb"))

        // The first argument is the local row and the second is the server copy returned by the
        // upload.
        val merged = PanenLocalStore.mergeUploadedPanen(
            base.copy(output = "12", nama_karyawan = "Lokal", status_harvesting = "Draft"),
            base.copy(id = 4L, output = "0", brondol = "5", nama_karyawan = "Server", status_harvesting = "Draft", card_id = "null")
        )
        // The id comes from the server copy.
        assertEquals(4L, merged.id)
        assertEquals("12", merged.output) // a remote 0 never replaces a local count
        // The server's brondol 5 replaces the local 3, unlike a server output of 0.
        assertEquals("5", merged.brondol)
        assertEquals("Lokal", merged.nama_karyawan)
        // The merged row is marked Sent even though both inputs say Draft.
        assertEquals("Sent", merged.status_harvesting)
        // The literal string "null" from the server is turned into a real null.
        assertNull(merged.card_id)
    }

    @Test
    fun schedulerQueuesAndCancelsPanenWork() {
        val wm = WorkManager.getInstance(ctx)
        PanenSyncScheduler.ensurePeriodic(ctx)
        PanenSyncScheduler.enqueueOneTime(ctx)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("panen_sync_periodic").get().single().state)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("panen_sync_one_time").get().single().state)
        PanenSyncScheduler.cancelAll(ctx)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("panen_sync_periodic").get().single().state)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("panen_sync_one_time").get().single().state)
    }
}

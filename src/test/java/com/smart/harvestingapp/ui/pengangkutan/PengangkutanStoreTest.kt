/*
 * Exercises the transport stores without UI: PengangkutanLocalStore for finished rows, the server
 * merge, scope matching and retention; PengangkutanDraftStore for drafts; and the
 * PengangkutanSyncWorker upload. setUp logs in as krt01 and empties both stores before each test.
 * row builds a type 2 EST1/AFD01 row in which only the document, number, status, id and date vary.
 * Outcomes are checked in the local store and against the stub server through getPengangkutans.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PengangkutanStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(ctx)
    private val api = ApiClient.createApiService(session)
    /**
     * Locale.US keeps the yyyy-MM-dd keys in ASCII digits, the same form the rows carry in
     * tanggal.
     */
    private val ymd = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val res = api.login(LoginRequest("krt01", "krt123"))
        session.saveLoginFromUser(res.token!!, res.user!!)
        PengangkutanLocalStore.saveLocal(ctx, emptyList())
        PengangkutanDraftStore.clearDrafts(ctx)
    }

    /**
     * Leaving id at 0 means the row has no server id; tanggal defaults to today.
     */
    private fun row(doc: String, nopeng: String, status: String, id: Long = 0L, tanggal: String = ymd.format(Date())) =
        PengangkutanDto(
            id, nopeng, "", doc, tanggal, "K1002", null, "K4001", null, "K3001", null,
            type_pengangkutan = 2, kode_kendaraan = "DT01", nama_kendaraan = null, fcba = "EST1",
            pabrik_tujuan = "PKS1", afdeling = "AFD01", totaljanjang = "30", output = "29",
            janjangnormal = "28", etd = null, status_pengangkutan = status, flag = null
        )

    @Test
    fun finishedTransportIsUploadedByTheWorkerAndTakesTheServerId() = runBlocking {
        val doc = "EST1/01/A02-9/${System.nanoTime()}"
        // tkbm2 and the destination fields are set so the test can check that they survive the
        // upload.
        PengangkutanLocalStore.addLocalList(ctx, listOf(row(doc, "EST120112260001", "Selesai")
            .copy(tkbm2 = "K3002", afdeling_destination = "AFD02", fieldcodedestination = "B07")))
        // Before the worker runs, a finished row with no server id counts as pending.
        assertTrue(PengangkutanLocalStore.isLocalPending(PengangkutanLocalStore.loadLocal(ctx).single()))

        val result = TestListenableWorkerBuilder<PengangkutanSyncWorker>(ctx).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        val local = PengangkutanLocalStore.loadLocal(ctx).single { it.nodokumen == doc }
        // After the upload, the row has a server id and a driver name, although it was stored with
        // a null name.
        assertTrue(local.id > 0)
        assertEquals("Lukman Sopir", local.nama_karyawan_driver)
        val remote = api.getPengangkutans(mapOf("nodokumen" to doc)).body()!!.data!!.single()
        // The local and server rows must share one id, and the extra fields must reach the server
        // unchanged.
        assertEquals(local.id, remote.id)
        assertEquals("EST120112260001", remote.nopengangkutan)
        assertEquals("K3002", remote.tkbm2)
        assertEquals("AFD02" to "B07", remote.afdeling_destination to remote.fieldcodedestination)
    }

    @Test
    fun dayPullMergesServerRowsByDocumentWithoutDuplicates() = runBlocking {
        val yesterday = ymd.format(Date(System.currentTimeMillis() - 86_400_000L))
        // Yesterday's rows as the stub server holds them.
        val seeded = api.getPengangkutans(mapOf("fcba" to "EST1", "tanggal" to yesterday)).body()!!.data!!
        val first = seeded.first()
        // The same document kept locally without its server id and SPB number
        PengangkutanLocalStore.saveLocal(
            ctx, listOf(first.copy(id = 0L, nospb = null, status_pengangkutan = "Draft"))
        )

        // Pulls yesterday for EST1 across all afdelings and returns the rows in that scope.
        val scoped = PengangkutanLocalStore.performFullSync(ctx, session, api, yesterday, "EST1", "ALL", "K1002")

        assertEquals(seeded.map { it.nodokumen }.toSet(), scoped.map { it.nodokumen }.toSet())
        val all = PengangkutanLocalStore.loadLocal(ctx)
        // The merge is keyed by document, so the locally kept copy of the first document is
        // replaced and not added twice.
        assertEquals(seeded.size, all.size)
        val merged = all.single { it.nodokumen == first.nodokumen }
        assertEquals(first.id, merged.id)
        // The merged row takes the server's id and SPB number in place of the local 0 and null.
        assertEquals(first.nospb, merged.nospb)
    }

    @Test
    fun dateReconcileWritesTheMergedStore() = runBlocking {
        val today = ymd.format(Date())
        PengangkutanLocalStore.saveLocal(ctx, listOf(row("DOC-L", "N1", "Draft")))

        // The remote DOC-R and the local-only DOC-L both end up in the returned scope and in the
        // saved store.
        val scoped = PengangkutanLocalStore.reconcileForDate(ctx, today, "EST1", "AFD01", null, listOf(row("DOC-R", "N2", "Sent", id = 77L)))

        assertEquals(setOf("DOC-L", "DOC-R"), scoped.map { it.nodokumen }.toSet())
        assertEquals(setOf("DOC-L", "DOC-R"), PengangkutanLocalStore.loadLocal(ctx).map { it.nodokumen }.toSet())
    }

    @Test
    fun draftsAreSavedListedAndDeletedByDocument() = runBlocking {
        PengangkutanDraftStore.addDraft(ctx, row("DOC-A", "DRAF01", "Draft"))
        // A second draft under the same number with another document is kept beside the first, so
        // drafts are told apart by document.
        PengangkutanDraftStore.addDraft(ctx, row("DOC-B", "DRAF01", "Draft"))
        assertEquals(2, PengangkutanDraftStore.loadDrafts(ctx).size)
        // Drafts added at the same time are all kept.
        coroutineScope { repeat(20) { i -> launch(Dispatchers.IO) { PengangkutanDraftStore.addDraft(ctx, row("DOC-P$i", "DRAF02", "Draft")) } } }
        // 2 drafts plus 20 added concurrently on IO gives 22; a lost write would lower this count.
        assertEquals(22, PengangkutanDraftStore.loadDrafts(ctx).size)
        (0 until 20).forEach { PengangkutanDraftStore.deleteDraftItem(ctx, "DOC-P$it") }

        // A document given with spaces and in lower case still deletes DOC-A; the call returns the
        // drafts that are left.
        val left = PengangkutanDraftStore.deleteDraftItem(ctx, " doc-a ")

        assertEquals(listOf("DOC-B"), left.map { it.nodokumen })
        assertEquals(listOf("DOC-B"), PengangkutanDraftStore.loadDrafts(ctx).map { it.nodokumen })
    }

    @Test
    fun scopeMatchingKeysAndRetentionRules() = runBlocking {
        val r = row("D1", "N1", "Sent", id = 5L, tanggal = "2026-03-04T10:00:00Z")
        // "Semua" and "all" match any estate and afdeling, and a timestamp in tanggal still
        // matches on its date part.
        assertTrue(PengangkutanLocalStore.matchesScopeRow(r, "2026-03-04", "Semua", "all", ""))
        assertFalse(PengangkutanLocalStore.matchesScopeRow(r, "2026-03-04", "EST2", "", ""))
        // A row with a server id is keyed by that id; without one it is keyed by document, type
        // and number in lower case.
        assertEquals("id:5", PengangkutanLocalStore.stableKey(r))
        assertEquals("doc:d1|type:2|nopeng:n1", PengangkutanLocalStore.stableKey(r.copy(id = 0L)))

        // Synced rows of an earlier month leave the store from day 6; pending rows always stay
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time
        // A synced row from last month, and the same row with id 0, which makes it a pending copy.
        val old = row("OLD", "N2", "Sent", id = 9L, tanggal = ymd.format(lastMonth))
        val oldPending = old.copy(id = 0L, nodokumen = "OLD-P")
        PengangkutanLocalStore.saveLocal(ctx, listOf(old, oldPending))
        val kept = PengangkutanLocalStore.loadLocal(ctx).map { it.nodokumen }
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // loadLocal drops the synced old row from day 6 of the current month onward; before day 6
        // both rows stay.
        assertEquals(if (day >= 6) listOf("OLD-P") else listOf("OLD", "OLD-P"), kept)
    }
}

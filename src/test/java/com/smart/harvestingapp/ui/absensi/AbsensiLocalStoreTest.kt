/*
 * Exercises the local attendance store in ui.absensi. It covers the JSON list under sync_cache,
 * the one-time WorkManager job that uploads it, check-out updates, the monthly consistency check
 * and repair, the early-month prune, handling of an unreadable file, and the rule helpers. Setup
 * logs in as krp01, installs a test WorkManager with a synchronous executor and empties the local
 * list. row builds a check-in with a small photo file, and runQueuedSync releases the queued
 * unique work through the test driver and polls until it ends. Server rows are read back with
 * getAbsensis, and employee codes built from nanoTime keep each test's rows new on the server.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbsensiLocalStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(ctx)
    private val api = ApiClient.createApiService(session)
    /**
     * The date uses the yyyy-MM-dd form the rows and server queries use, formatted in Locale.US so
     * the digits do not depend on the device locale.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val res = api.login(LoginRequest("krp01", "krp123"))
        session.saveLoginFromUser(res.token!!, res.user!!)
        // Each test starts from an empty local list.
        writeLocalAttendance(ctx, emptyList())
    }

    /**
     * tanggal defaults to today and timeIn to 07:30:00 on that date; the other fields fix the same
     * EST1 / AFD01 / PN01 scope for every row.
     */
    private fun row(nik: String, tanggal: String = today, timeIn: String = "$tanggal 07:30:00"): Map<String, Any> {
        // Each employee code gets its own four-byte photo file, overwritten if it already exists.
        val photo = File(ctx.filesDir, "abs_$nik.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        return mapOf(
            "tanggal" to tanggal, "kode_karyawan" to nik, "nama_karyawan" to "Uji $nik", "time_in" to timeIn,
            "location_in" to "0.5, 101.4", "no_ancak" to "A01-1", "attendance" to "H", "attendance_type" to "REGULAR",
            "fcba" to "EST1", "section" to "AFD01", "gang" to "PN01", "kemandoran" to "PN01", "kemandoran_raw" to "PN01",
            "kode_karyawan_mandor" to "K1001", "mandays" to 0.93, "photo_path" to photo.absolutePath
        )
    }

    /**
     * singleOrNull gives null when the server has no row for that date and code, and also when it
     * has more than one.
     */
    private suspend fun serverRow(nik: String, tanggal: String = today) =
        api.getAbsensis(mapOf("tanggal" to tanggal, "kode_karyawan" to nik)).body()!!.data!!.singleOrNull()

    /** Runs the one-time attendance work that the store queued, as WorkManager would. */
    private fun runQueuedSync(): WorkInfo {
        val wm = WorkManager.getInstance(ctx)
        // single() requires exactly one work entry under the unique name the store enqueues.
        val id = wm.getWorkInfosForUniqueWork("attendance_sync_one_time").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        // Marking the constraints and the initial delay as met makes the work runnable at once
        // instead of waiting on network or time.
        driver.setAllConstraintsMet(id)
        driver.setInitialDelayMet(id)
        // The poll gives up after 100 tries of 50 ms, about five seconds.
        repeat(100) {
            val info = wm.getWorkInfoById(id).get()!!
            if (info.state.isFinished) return info
            Thread.sleep(50)
        }
        error("attendance work did not finish")
    }

    @Test
    fun checkInIsUploadedWithPhotoByTheQueuedWorker() = runBlocking {
        val nik = "T${System.nanoTime()}"
        saveLocalAttendance(ctx, row(nik))
        // A freshly saved row counts as pending until the worker has uploaded it.
        assertTrue(isLocalAttendancePending(loadLocalAttendance(ctx).single()))

        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync().state)

        val local = loadLocalAttendance(ctx).single()
        val remote = serverRow(nik)!!
        // After the upload the local row's id is the server's id for the same check-in.
        assertEquals(parseLocalServerId(local["id"]), remote.id)
        // The local no_ancak arrives on the server as pengancakan.
        assertEquals("A01-1", remote.pengancakan)
        assertEquals(0.93, remote.mandays!!, 0.001)
        assertNotNull(remote.image)
    }

    @Test
    fun checkOutMarksTheSyncedRowDirtyAndIsSentAsAnUpdate() = runBlocking {
        val nik = "T${System.nanoTime()}"
        saveLocalAttendance(ctx, row(nik))
        // Uploading first gives the row a server id, so the check-out below is an update of a
        // synced row.
        runQueuedSync()
        val sid = parseLocalServerId(loadLocalAttendance(ctx).single()["id"])!!

        // The check-out returns the server id of the row it changed.
        val returned = updateLocalAttendanceForCheckout(ctx, today, nik, "$today 13:00:00", "0.6, 101.5", null)
        assertEquals(sid, returned)
        val local = loadLocalAttendance(ctx).single()
        assertTrue(isLocalAttendanceDirty(local))

        // The pending rows are sent directly here, without going through WorkManager.
        syncPendingLocalAttendance(ctx, api) { true }

        // Once the update is accepted the row is no longer dirty.
        assertFalse(isLocalAttendanceDirty(loadLocalAttendance(ctx).single()))
        val remote = serverRow(nik)!!
        assertEquals(sid, remote.id)
        assertEquals("$today 13:00:00", remote.time_out)
        assertEquals("0.6, 101.5", remote.location_out)
    }

    @Test
    fun consistencyCheckFindsARowMissingOnTheServerAndTheRepairUploadsIt() = runBlocking {
        val present = "T${System.nanoTime()}"
        val missing = "M${System.nanoTime()}"
        saveLocalAttendance(ctx, row(present))
        runQueuedSync()
        // A row the device thinks is synced, under an id the server never had
        val all = loadLocalAttendance(ctx)
        // A row with a made-up server id looks synced locally although the server never received
        // it.
        all.add(row(missing).toMutableMap<String, Any?>().apply { put("id", 9_000_000L) })
        writeLocalAttendance(ctx, all)
        val scope: (Map<String, Any?>) -> Boolean = { matchesHomeScopeRow(it, "EST1", "AFD01", "PN01") }

        // The check returns local rows missing on the server as mismatching, and the server's rows
        // for the scope as serverRows.
        val check = checkInconsistenciesActiveMonth(ctx, api, "EST1", "AFD01", "KRP", "PN01", "KR.PANEN", scope)
        assertEquals(listOf(missing), check.mismatching.map { it["kode_karyawan"] })
        assertTrue(check.serverRows.any { it.kode_karyawan == present })
        assertNull(serverRow(missing))

        // The repair uploads the mismatching rows and writes the new server ids back into the
        // local list.
        repairSyncedLocalAttendanceMissingOnServerForActiveMonth(ctx, api, "EST1", "AFD01", "KRP", "PN01", "KR.PANEN", scope)

        val repaired = loadLocalAttendance(ctx).single { it["kode_karyawan"] == missing }
        val remote = serverRow(missing)!!
        // The fake id 9_000_000 is replaced by the id the server assigned.
        assertEquals(remote.id, parseLocalServerId(repaired["id"]))
        // A second check over the same scope finds nothing missing.
        assertTrue(checkInconsistenciesActiveMonth(ctx, api, "EST1", "AFD01", "KRP", "PN01", "KR.PANEN", scope).mismatching.isEmpty())
    }

    @Test
    fun monthlyCloseDropsSyncedRowsOfEarlierMonthsFromDaySix() = runBlocking {
        // prev is one month before now; only its date part is used as the row's tanggal.
        val prev = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        val lastMonth = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(prev.time)
        // P1 is synced (has an id), P2 has no id, and P3 is in the current month.
        val synced = row("P1", lastMonth).toMutableMap<String, Any?>().apply { put("id", 77L) }
        val unsynced = row("P2", lastMonth)
        val current = row("P3").toMutableMap<String, Any?>().apply { put("id", 78L) }
        // The synced row's photo is kept so its deletion can be checked.
        val photo = File(synced["photo_path"].toString())
        // The file as an earlier app run left it (before day 6), read by a fresh process
        File(ctx.filesDir, "sync_cache").mkdirs()
        // The file is written directly, bypassing the store's in-memory list.
        File(ctx.filesDir, "sync_cache/attendance_local.json").writeText(
            com.google.gson.Gson().toJson(listOf(synced, unsynced, current))
        )
        // Clearing the store's cached list through reflection makes the next read come from the
        // file, as in a fresh process.
        Class.forName("com.smart.harvestingapp.ui.absensi.AbsensiLocalStoreKt")
            .getDeclaredField("cachedAttendanceList").apply { isAccessible = true }.set(null, null)

        // From day 6 on, synced rows of earlier months are dropped. On the 10th P1 and its photo
        // go; on the 3rd all three rows stay and the call returns false.
        val closing = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 6
        val pruned = prunePreviousMonthAttendanceIfNeeded(ctx)
        val niks = loadLocalAttendance(ctx).map { it["kode_karyawan"] }
        assertEquals(closing, pruned)
        assertEquals(if (closing) listOf("P2", "P3") else listOf("P1", "P2", "P3"), niks)
        assertEquals(!closing, photo.exists())
    }

    @Test
    fun unreadableStoreIsKeptAsideWhenTheNextCheckInIsSaved() = runBlocking {
        val file = File(ctx.filesDir, "sync_cache/attendance_local.json")
        // The file holds text that cannot be parsed as JSON.
        file.writeText("[{broken")
        // As after a restart: nothing read yet.
        Class.forName("com.smart.harvestingapp.ui.absensi.AbsensiLocalStoreKt").getDeclaredField("cachedAttendanceList")
            .apply { isAccessible = true }.set(null, null)
        // Saving over an unreadable file moves it aside as attendance_local.json.corrupt and
        // starts a new list holding only this row.
        saveLocalAttendance(ctx, row("K9"))
        assertEquals("[{broken", File(file.parentFile, "attendance_local.json.corrupt").readText())
        assertEquals(listOf("K9"), loadLocalAttendance(ctx).map { it["kode_karyawan"] })
    }

    @Test
    fun rulesForMandaysKemandoranKeysAndScope() = runBlocking {
        // Mandays: share of the 07:00-14:00 day, rounded up, capped at 1
        assertEquals(0.83, computeMandays("$today 08:15:00", "07:00", "14:00"), 0.0001)
        // Arriving at 06:30, before the day starts, gives more than the whole day, which is capped
        // at 1.0.
        assertEquals(1.0, computeMandays("$today 06:30:00", "07:00", "14:00"), 0.0001)
        // With a check-out, 07:00 to 10:30 is 210 of 420 minutes, giving 0.5.
        assertEquals(0.5, computeMandays("$today 07:00:00", "$today 10:30:00", "07:00", "14:00"), 0.0001)
        // Bounds of "-" give 0.0 mandays.
        assertEquals(0.0, computeMandays("$today 08:00:00", "-", "-"), 0.0)

        // Kemandoran keys and gang codes
        assertEquals("PN01", buildKemandoranForApi("KRP", " pn01 "))
        // The gang's prefix is replaced according to position: md01 becomes PN01 for KR.PANEN, and
        // MT01 becomes BM01 for KR.TRANS.
        assertEquals("PN01", normalizeGang("md01", "KR.PANEN"))
        assertEquals("BM01", normalizeGang("MT01", "KR.TRANS"))
        // KRP downloads are filtered by kemandoran; AST gets a single query with no filter.
        assertEquals(listOf(mapOf("kemandoran" to "PN01")), buildQueryVariantsForDownload("KRP", "pn01"))
        assertEquals(listOf(emptyMap<String, String>()), buildQueryVariantsForDownload("AST", "pn01"))

        // Rows in scope get the API key and their raw code; other afdelings stay as they were
        writeLocalAttendance(
            ctx, listOf(
                mapOf("kode_karyawan" to "A", "fcba" to "EST1", "section" to "AFD01", "kemandoran" to "PN01"),
                mapOf("kode_karyawan" to "B", "fcba" to "EST1", "afdeling" to "AFD02", "kemandoran" to "pn01"),
                mapOf("kode_karyawan" to "C", "fcba" to "EST1", "section" to "AFD01", "kemandoran" to "", "kemandoran_raw" to "pn01"),
            )
        )
        // Row A is in scope through section, B is in another afdeling, and C has a blank
        // kemandoran but a raw code.
        ensureLocalKemandoranKeyForScope(ctx, "EST1", "AFD01", "KRP", "pn01")
        val rows = loadLocalAttendance(ctx).associateBy { it["kode_karyawan"] }
        // A keeps its key and gets the raw gang code as passed to the call.
        assertEquals("pn01", rows["A"]!!["kemandoran_raw"])
        // B, outside AFD01, keeps its lower-case kemandoran and gets no raw code.
        assertEquals("pn01", rows["B"]!!["kemandoran"])
        assertNull(rows["B"]!!["kemandoran_raw"])
        // C's blank kemandoran is filled with the API key.
        assertEquals("PN01", rows["C"]!!["kemandoran"])

        // Home scope: section before afdeling; gang only when kemandoran is blank
        assertTrue(matchesHomeScopeRow(rows["A"]!!, "est1", "afd01", "PN01"))
        // B has no section, so its afdeling AFD02 is compared and does not match AFD01.
        assertFalse(matchesHomeScopeRow(rows["B"]!!, "EST1", "AFD01", ""))
        // With no kemandoran the row matches by gang, and a blank afdeling argument does not
        // restrict the match.
        assertTrue(matchesHomeScopeRow(mapOf("fcba" to "EST1", "gang" to "PN01"), "EST1", "", "PN01"))
        // A non-blank kemandoran is compared against the gang argument instead of the gang field,
        // so PN02 fails although gang is PN01.
        assertFalse(matchesHomeScopeRow(mapOf("kemandoran" to "PN02", "gang" to "PN01"), "", "", "PN01"))
        // The rows written above have no server id, so the scope has unsynced attendance.
        assertTrue(hasUnsyncedLocalAttendanceForHomeScope(ctx, "EST1", "AFD01", "PN01"))
    }
}

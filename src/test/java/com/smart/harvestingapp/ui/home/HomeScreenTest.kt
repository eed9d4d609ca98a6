/*
 * Robolectric Compose tests exercise HomeScreen against the stub server, with WorkManager in
 * synchronous test mode. Before each test, setUp logs in as ast01, wipes sync_cache and empties
 * the attendance store, so each test writes only the local data it needs. The tests check
 * dashboard counts from the attendance, harvest and transport stores, the profile photo download,
 * and the master and TPH-scoped syncs through the cache files they write. They also cover the
 * password change dialog and an attendance JSON import that queues an upload. show reads the user
 * saved by login, so login must run first.
 */
package com.smart.harvestingapp.ui.home

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.network.SyncController
import com.smart.harvestingapp.data.network.UserDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.absensi.loadLocalAttendance
import com.smart.harvestingapp.ui.absensi.writeLocalAttendance
import com.smart.harvestingapp.ui.panen.PanenLocalStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore
import com.smart.harvestingapp.ui.theme.HarvestingAppTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val store = SessionStore(ctx)
    private val api = ApiClient.createApiService(store)
    /**
     * Sync writes its JSON here; rows reads the files back.
     */
    private val cache = File(ctx.filesDir, "sync_cache")
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private lateinit var user: UserDto

    @Before
    fun setUp(): Unit = runBlocking {
        StubServer.ensureStarted()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        login("ast01", "ast123")
        // The attendance file is kept under sync_cache, as the Kehadiran test writes it, so it is
        // rewritten empty after the wipe.
        cache.deleteRecursively()
        writeLocalAttendance(ctx, emptyList())
    }

    /**
     * Stores both token and user; the tests call it again to switch accounts before show.
     */
    private suspend fun login(username: String, password: String) {
        val res = api.login(LoginRequest(username, password))
        user = res.user!!
        store.saveLoginFromUser(res.token!!, user)
    }

    /**
     * Only onKehadiranClick is wired; every other callback is a no-op.
     */
    private fun show(onKehadiranClick: () -> Unit = {}) = rule.setContent {
        HarvestingAppTheme {
            HomeScreen(user.fullname, user.level, user.fcba, user.afdeling, user.gangcode, api, store, {}, onKehadiranClick, {}, {}, {}, {})
        }
    }

    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Parses a cache file into a list of maps using BusinessUnitCacheType's type.
     */
    private fun rows(name: String): List<Map<String, Any?>> =
        Gson().fromJson(File(cache, name).readText(), BusinessUnitCacheType().type)

    @Test
    fun countsFollowTodaysRowsInScopeAndThePhotoIsDownloaded(): Unit = runBlocking {
        val gson = Gson()
        // H1 and H2 match today and EST1; H3 is EST2 and H4 has an old date, so the count must be
        // 2.
        fun absen(nik: String, tanggal: String, fcba: String) =
            mapOf("kode_karyawan" to nik, "tanggal" to tanggal, "fcba" to fcba, "section" to "AFD01", "time_in" to "07:00")
        writeLocalAttendance(ctx, listOf(absen("H1", today, "EST1"), absen("H2", today, "EST1"), absen("H3", today, "EST2"), absen("H4", "2020-01-01", "EST1")))
        // Builds a HarvestingDto from a map by a Gson round trip. D1 and D2 give 40 + 2 = 42
        // janjang over 2 dokets; D3 is EST2 and stays out.
        fun panen(doc: String, output: String, fcba: String) = gson.fromJson(gson.toJson(mapOf(
            "nodokumen" to doc, "tanggal" to today, "fcba" to fcba, "afdeling" to "AFD01", "output" to output, "kode_karyawan" to "K2001"
        )), HarvestingDto::class.java)
        PanenLocalStore.saveLocalPanen(ctx, listOf(panen("D1", "40", "EST1"), panen("D2", "2", "EST1"), panen("D3", "9", "EST2")))
        fun muat(id: Long, output: String, spb: String) = gson.fromJson(gson.toJson(mapOf(
            "id" to id, "nopengangkutan" to "P$id", "nospb" to spb, "tanggal" to today, "fcba" to "EST1", "afdeling" to "AFD01", "output" to output
        )), PengangkutanDto::class.java)
        // 30 + 5.9 = 35.9, which must appear as 35 Janjang; both loads share SPB1, so the screen
        // counts 1 SPB.
        PengangkutanLocalStore.saveLocal(ctx, listOf(muat(-1, "30", "SPB1"), muat(-2, "5.9", "SPB1")))
        // Deleting the photo first means its later existence shows the screen downloaded it.
        File(ctx.filesDir, "profile_ast01.png").delete()

        var opened = false
        show { opened = true }
        waitForText("2 Orang")
        waitForText("42 Janjang / 2 Doket")
        waitForText("35 Janjang")
        waitForText("1 SPB")
        rule.waitUntil(20_000) { File(ctx.filesDir, "profile_ast01.png").exists() }
        rule.onNodeWithContentDescription("Foto Profil").assertExists()
        rule.onNodeWithText("Kehadiran Hari Ini").performClick()
        assertTrue(opened)
    }

    @Test
    fun clusterLevelCountsTodaysAttendanceOfEveryGang(): Unit = runBlocking {
        // The cluster-level user mdp01 sees both rows although each has a different kemandoran.
        login("mdp01", "mdp123")
        writeLocalAttendance(ctx, listOf("A", "B").map { gang ->
            mapOf("kode_karyawan" to "H$gang", "tanggal" to today, "fcba" to "EST1", "section" to "AFD01", "kemandoran" to "GANG-$gang")
        })
        show()
        waitForText("2 Orang")
        // The profile photo's download ends before the test does.
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Foto Profil")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun startSyncRunsTheMasterSyncAndShowsItsResults(): Unit = runBlocking {
        show()
        // The button may sit below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("Mulai Sync Sekarang").performScrollTo().performClick()
        waitForText("Hasil Sync")
        rule.onNodeWithText("Users = ", substring = true).assertExists()
        assertTrue(rows("tph.json").all { it["fcba"] == "EST1" && it["afdeling"] == "AFD01" })
        assertTrue(rows("maps_jalan.json").let { it.isNotEmpty() && it.all { row -> row["type"] == "JALAN" } })
        assertEquals(true, store.syncTphOkFlow.first())
        // Several Tutup nodes can exist, so the last one found is clicked.
        rule.onAllNodesWithText("Tutup").onLast().performClick()
        waitForText("TPH: OK")
        // "Sync Semua" from the table list takes employees of every business unit.
        rule.onNodeWithText("Sync").performClick()
        rule.onNodeWithText("Sync Semua").performClick()
        waitForText("Karyawan scope: 4 FCBA (success 4, failed 0)")
    }

    @Test
    fun tphScopeSyncCachesTheChosenAfdelingsTphs(): Unit = runBlocking {
        // Business unit and section syncs run first, so that data is cached before the TPH options
        // open.
        val controller = SyncController()
        controller.sync(ctx, api, store, SyncController.SyncMode.BUSINESS_UNIT, null, null)
        controller.sync(ctx, api, store, SyncController.SyncMode.SECTION, null, null)
        show()
        rule.onNodeWithText("Opsi Sinkronisasi TPH").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Pilih Kebun").performClick()
        // Mills and workshops have no TPH: only estates are offered.
        assertTrue(rule.onAllNodes(hasText("PKS1", substring = true)).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("EST1 - Kebun Satu").performClick()
        rule.onNodeWithContentDescription("Pilih Afdeling").performClick()
        rule.onNodeWithText("AFD02").performClick()
        // The last Sync node belongs to the options dialog, not the home screen.
        rule.onAllNodesWithText("Sync").onLast().performClick()
        // Waits for AFD02 rows, then requires that every row is EST1/AFD02, so the chosen
        // afdeling's TPHs take the place of any earlier cache content.
        rule.waitUntil(20_000) { File(cache, "tph.json").exists() && rows("tph.json").any { it["afdeling"] == "AFD02" } }
        assertTrue(rows("tph.json").all { it["fcba"] == "EST1" && it["afdeling"] == "AFD02" })
    }

    @Test
    fun profileDialogChangesThePasswordAndShowsARefusal(): Unit = runBlocking {
        // A user of its own, so no other test's account changes.
        val name = "home" + System.nanoTime().toString(36)
        fun part(v: String) = v.toRequestBody()
        // Registers through a multipart form: plain text parts and a one-byte photo.
        api.register(
            mapOf("username" to part(name), "password" to part("lama123"), "fullname" to part("Uji Profil"), "level" to part("KRP"), "fcba" to part("EST1")),
            MultipartBody.Part.createFormData("photo", "p.png", byteArrayOf(1).toRequestBody())
        )
        login(name, "lama123")
        show()
        rule.onNodeWithText("Uji Profil").performClick()
        fun fill(old: String, new: String, confirm: String) {
            listOf("Password Lama" to old, "Password Baru" to new, "Konfirmasi Password Baru" to confirm).forEach { (label, v) ->
                rule.onNodeWithText(label).performTextInput(v)
            }
            rule.onNodeWithText("Simpan Password").performScrollTo().performClick()
        }
        fill("salah", "baru123", "baru123")
        waitForText("Password saat ini salah")
        // performTextInput appends, so the fields are cleared before the retry.
        listOf("Password Lama", "Password Baru", "Konfirmasi Password Baru").forEach { rule.onNodeWithText(it).performTextClearance() }
        fill("lama123", "baru123", "baru123")
        waitForText("Password berhasil diubah")
        // Logging in with the new password proves the server stored the change.
        assertEquals(name, api.login(LoginRequest(name, "baru123")).user!!.username)
    }

    @Test
    fun importedAttendanceFileLandsInTheStoreAndQueuesItsUpload(): Unit = runBlocking {
        writeLocalAttendance(ctx, listOf(mapOf("kode_karyawan" to "K1", "tanggal" to today, "time_in" to "06:00")))
        val file = File(ctx.cacheDir, "import.json")
        // K1 with 07:30 replaces the stored 06:00, K2 is new, and the row without kode_karyawan
        // counts as neither, giving 1 new and 1 replaced.
        file.writeText(Gson().toJson(listOf(
            mapOf("kode_karyawan" to "K1", "tanggal" to today, "time_in" to "07:30", "fcba" to "EST1"),
            mapOf("kode_karyawan" to "K2", "tanggal" to today, "time_in" to "07:00", "fcba" to "EST1"),
            mapOf("tanggal" to today)
        )))
        show()
        rule.onNodeWithText("Import Absensi (JSON)").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        // The import button started an activity for a result; the test answers it with the file's
        // Uri.
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The import runs on the main looper (it ends with a Toast).
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sukses import: 1 data baru, 1 data di-replace", ShadowToast.getTextOfLatestToast())
        val rows = runBlocking { loadLocalAttendance(ctx) }.associateBy { it["kode_karyawan"] }
        assertEquals("07:30", rows["K1"]!!["time_in"])
        assertEquals("07:00", rows["K2"]!!["time_in"])
        // The import must enqueue unique work named attendance_sync_one_time.
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("attendance_sync_one_time").get().isNotEmpty())
    }
}

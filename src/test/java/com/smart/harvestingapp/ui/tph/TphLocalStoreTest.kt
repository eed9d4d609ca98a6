/*
 * Covers TPH items created on the device and how they reach the TPH cache and the server: the
 * TphSyncWorker path, the map edit path through updateTphFullInCache, refreshTphCacheInBackground
 * and syncPendingTphUpdates, recovery from an unreadable local list, and block lookup from cached
 * polygons. setUp logs in as krp01 and deletes the whole sync_cache directory, so each test starts
 * with no cache files. A local item shows in the cache under the negative of its localId until a
 * sync links it to its server id.
 */
package com.smart.harvestingapp.ui.tph

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.network.LoginRequest
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.testing.StubServer
import com.smart.harvestingapp.ui.home.TphPoint
import com.smart.harvestingapp.ui.home.refreshTphCacheInBackground
import com.smart.harvestingapp.ui.home.syncPendingTphUpdates
import com.smart.harvestingapp.ui.home.updateTphFullInCache
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TphLocalStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(ctx)
    private val api = ApiClient.createApiService(session)
    private val cache = File(ctx.filesDir, "sync_cache")

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        val res = api.login(LoginRequest("krp01", "krp123"))
        session.saveLoginFromUser(res.token!!, res.user!!)
        cache.deleteRecursively()
        // Unit makes runBlocking, and so the setup method, return Unit instead of the Boolean that
        // deleteRecursively returns.
        Unit
    }

    /**
     * A Pending item in block A01 of AFD01; only localId and notph vary between tests.
     */
    private fun local(localId: Long, notph: String) = LocalTphItem(
        localId = localId, notph = notph, fieldcode = "A01", afdeling = "AFD01", ancakno = "A01-9",
        tahuntanam = "2012", ha = 2.5, bjr = 18.0, typetph = "NORMAL", fcba = "EST1",
        location = "0.5050,101.4050", syncStatus = "Pending"
    )

    /**
     * singleOrNull gives null when the server has no such TPH and throws if it has more than one.
     */
    private suspend fun onServer(notph: String) =
        api.getTphs(mapOf("fcba" to "EST1", "notph" to notph)).body()!!.data!!.singleOrNull()

    private fun cachedTphs(): List<TphDto> = readCurrentTphs(ctx)

    @Test
    fun workerCreatesLocalTphOnServerAndRelinksCache() = runBlocking {
        // A number derived from nanoTime modulo 100000 keeps the new TPH apart from ones made by
        // earlier runs on the same stub.
        val notph = "W${System.nanoTime() % 100000}"
        TphLocalStore.addLocalTph(ctx, local(7001, notph))
        // Before any sync, the cache holds the item under id -7001.
        assertEquals(-7001L, cachedTphs().single().id)

        val result = TestListenableWorkerBuilder<TphSyncWorker>(ctx).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)

        val server = onServer(notph)!!
        val item = TphLocalStore.loadLocalTphs(ctx).single()
        assertEquals("Synced", item.syncStatus)
        assertEquals(server.id, item.serverId)
        // After the sync, the cache entry is relinked to the server id and the negative id is
        // gone.
        assertEquals(listOf(server.id), cachedTphs().map { it.id })

        // An item that repeats a seeded server TPH is refused: it stays Failed and the worker asks
        // for a retry.
        TphLocalStore.addLocalTph(ctx, local(7002, "001"))
        // A local item numbered "001" is expected to be refused by the server, so the worker asks
        // for a retry and the item stays Failed.
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder<TphSyncWorker>(ctx).build().doWork())
        assertEquals("Failed", TphLocalStore.loadLocalTphs(ctx).first { it.localId == 7002L }.syncStatus)

        // Deleting a local row removes its cache entry but never a server one.
        TphLocalStore.deleteLocalTph(ctx, 7002)
        // Deleting item 7002 leaves the server-linked cache entry in place.
        assertEquals(listOf(server.id), cachedTphs().map { it.id })
    }

    @Test
    fun mapEditsArePushedAndLocalOnesCreated() = runBlocking {
        val all = api.getTphs(mapOf("fcba" to "EST1")).body()!!.data!!
        // Seeds the cache with every EST1 TPH from the server, so the edits below have rows to
        // find.
        writeTphCache(ctx, all)
        val notph = "M${System.nanoTime() % 100000}"
        TphLocalStore.addLocalTph(ctx, local(8001, notph))

        val moved = all.first { it.id == 2L }
        val newLoc = "0.5071000,101.4061000"
        // Edits one server TPH (id 2) and the local item (-8001): each edit updates the cache and
        // then refreshes it.
        for ((id, loc) in listOf(moved.id to newLoc, -8001L to "0.5060000,101.4060000")) {
            val dto = cachedTphs().first { it.id == id }
            updateTphFullInCache(ctx, id, loc, dto.fcba!!, dto.afdeling!!, dto.fieldcode!!, dto.ancakno!!,
                dto.luas ?: 0.0, dto.bjr ?: 0.0, "TRUE", "Updated via App")
            refreshTphCacheInBackground(ctx, TphPoint(GeoPoint(0.0, 0.0), dto.notph!!, dto.fcba, dto.afdeling, id = id))
        }
        // The cache already shows the new location before any push.
        assertEquals(newLoc, cachedTphs().first { it.id == moved.id }.location)

        // Pushes the queued edits: the moved server TPH is updated, and the local item is created
        // on the server.
        val result = syncPendingTphUpdates(ctx, api, "krp01")

        assertEquals(newLoc, api.getTphs(mapOf("fcba" to "EST1", "notph" to moved.notph!!, "fieldcode" to "A01"))
            .body()!!.data!!.single().location)
        val created = onServer(notph)!!
        // relinkedIds maps the local negative id to the id the server gave the new TPH.
        assertEquals(mapOf(-8001L to created.id), result.relinkedIds)
        assertEquals("0.5060000,101.4060000", created.location)
        assertTrue(cachedTphs().any { it.id == created.id })
        assertEquals("Synced", TphLocalStore.loadLocalTphs(ctx).single().syncStatus)
        // After the push, the pending queue is left as an empty JSON array and the update file is
        // removed.
        assertEquals("[]", File(cache, "tph_pending_sync.json").readText())
        assertFalse(File(cache, "tph_update.json").exists())
    }

    @Test
    fun unreadableLocalListIsKeptAsideWhenAnItemIsAdded() = runBlocking {
        cache.mkdirs()
        // A file that cannot be parsed as a list is seeded before an item is added.
        File(cache, "tph_local.json").writeText("[{broken")
        TphLocalStore.addLocalTph(ctx, local(9001, "X1"))
        // The unreadable content is moved aside to a .corrupt file and not lost, and the new list
        // holds only the added item.
        assertEquals("[{broken", File(cache, "tph_local.json.corrupt").readText())
        assertEquals(listOf(9001L), TphLocalStore.loadLocalTphs(ctx).map { it.localId })
    }

    @Test
    fun blockOfALocationComesFromCachedPolygons() = runBlocking {
        val rows = api.getMaps(mapOf("fcba" to "EST1", "type" to "BLOK")).body()!!.data!!
        cache.mkdirs()
        File(cache, "maps_blok.json").writeText(Gson().toJson(rows))
        // Blocks are read from the maps_blok.json polygons written just above.
        val blocks = loadBlocksFromCache(ctx)
        assertTrue(blocks.isNotEmpty())

        // A point inside the A01 polygon resolves to EST1/AFD01/A01; a point outside every polygon
        // returns null.
        val block = TphLocalStore.findBlockForLocation(0.5082, 101.4020, blocks)!!
        assertEquals(listOf("EST1", "AFD01", "A01"), listOf(block.fcba, block.afdeling, block.fieldcode))
        assertNull(TphLocalStore.findBlockForLocation(1.5, 99.0, blocks))
    }
}

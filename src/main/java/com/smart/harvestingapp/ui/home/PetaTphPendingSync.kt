package com.smart.harvestingapp.ui.home

import android.content.Context
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.TphCreateRequest
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.network.TphUpdateRequest
import com.smart.harvestingapp.ui.tph.TphLocalStore
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** relinkedIds: local (negative) TPH id -> id the server gave it. */
data class SyncPendingTphResult(val relinkedIds: Map<Long, Long>)

/** "lat,lon" with the given number of decimals and a dot separator. */
fun formatLatLon(lat: Double, lon: Double, decimals: Int): String =
    "%.${decimals}f,%.${decimals}f".format(Locale.US, lat, lon)

private fun readTphList(file: File): List<TphDto> =
    runCatching { Gson().fromJson<List<TphDto>>(file.readText(), PetaTphTypeToken().type) }.getOrNull().orEmpty()

/**
 * Writes the edited TPH into sync_cache/tph_update.json (a copy of tph.json with the map edits)
 * and returns the whole edited list.
 */
suspend fun updateTphFullInCache(
    context: Context,
    id: Long,
    location: String,
    fcba: String,
    afdeling: String,
    fieldcode: String,
    ancakno: String,
    luas: Double,
    bjr: Double,
    status: String,
    notes: String
): List<TphDto> = withContext(Dispatchers.IO) {
    val cacheDir = File(context.filesDir, "sync_cache").apply { mkdirs() }
    val updateFile = File(cacheDir, "tph_update.json")
    val base = readTphList(if (updateFile.exists()) updateFile else File(cacheDir, "tph.json"))
    val updated = base.map {
        if (it.id == id) it.copy(location = location, fcba = fcba, afdeling = afdeling, fieldcode = fieldcode,
            ancakno = ancakno, luas = luas, bjr = bjr, status = status, notes = notes) else it
    }
    updateFile.writeText(Gson().toJson(updated))
    updated
}

/** Copies the edited TPH into tph.json, which the other screens read, and queues it for upload. */
suspend fun refreshTphCacheInBackground(context: Context, tphPoint: TphPoint) {
    val cacheDir = File(context.filesDir, "sync_cache")
    val tphFile = File(cacheDir, "tph.json")
    val dto = readCachedTphDto(File(cacheDir, "tph_update.json"), tphFile, PetaTphTypeToken().type, tphPoint) ?: return
    tphFile.writeText(Gson().toJson(readTphList(tphFile).map { if (it.id == dto.id) dto else it }))
    addTphToPendingSync(context, tphPoint)
}

/**
 * Pushes every TPH queued in tph_pending_sync.json: a server TPH is updated, a local one (negative
 * id) is created and its cached id relinked. Failed ids stay queued for the next run.
 */
suspend fun syncPendingTphUpdates(context: Context, api: ApiService, username: String): SyncPendingTphResult =
    withContext(Dispatchers.IO) {
        val cacheDir = File(context.filesDir, "sync_cache")
        val pendingFile = File(cacheDir, "tph_pending_sync.json")
        val tphFile = File(cacheDir, "tph.json")
        val updateFile = File(cacheDir, "tph_update.json")
        val pendingIds = runCatching {
            Gson().fromJson<List<Long>>(pendingFile.readText(), PendingIdsTypeToken().type)
        }.getOrNull().orEmpty()
        if (pendingIds.isEmpty()) return@withContext SyncPendingTphResult(emptyMap())
        val cached = readTphList(tphFile)
        val relinked = mutableMapOf<Long, Long>()
        val remaining = mutableListOf<Long>()
        for (id in pendingIds) {
            // Nothing left to send for an id no longer in the cache.
            val d = cached.firstOrNull { it.id == id } ?: continue
            val ok = runCatching {
                if (id > 0) {
                    api.updateTph(id, TphUpdateRequest(d.notph, d.fieldcode, d.ancakno, d.fcba, d.afdeling, d.typetph,
                        d.luas, d.tahuntanam, d.bjr, d.status, username, d.location)).isSuccessful
                } else {
                    val res = api.createTph(TphCreateRequest(d.notph, d.fieldcode, d.ancakno, d.fcba, d.afdeling,
                        d.typetph, d.luas, d.tahuntanam, d.bjr, d.location, d.status))
                    val newId = res.body()?.data?.id
                    if (res.isSuccessful && newId != null) {
                        relinked[id] = newId
                        TphLocalStore.updateLocalTphStatus(context, -id, "Synced", newId)
                        true
                    } else false
                }
            }.getOrDefault(false)
            if (!ok) remaining.add(id)
        }
        if (relinked.isNotEmpty()) {
            listOf(tphFile, updateFile).filter { it.exists() }.forEach { f ->
                f.writeText(Gson().toJson(readTphList(f).map { dto -> relinked[dto.id]?.let { dto.copy(id = it) } ?: dto }))
            }
        }
        pendingFile.writeText(Gson().toJson(remaining))
        // Once everything is on the server, tph.json holds the edits and the copy would only shadow later syncs.
        if (remaining.isEmpty()) updateFile.delete()
        SyncPendingTphResult(relinked)
    }

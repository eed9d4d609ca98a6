package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.TphCreateRequest
import com.smart.harvestingapp.data.network.TphDto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint

/**
 * Single lock for read-modify-write of local_tph.json and the cached TPH file. Kotlin's Mutex is
 * not reentrant, so code holding it must call only the unlocked helpers (loadLocalTphs,
 * saveLocalTphs, the *OnIo writers).
 */
object TphLocalStore {
    private val gson = Gson()
    private val mutex = Mutex()

    suspend fun loadLocalTphs(context: Context): List<LocalTphItem> = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "local_tph.json")
        if (!file.exists()) return@withContext emptyList()
        try {
            val json = file.readText()
            val type = object : TypeToken<List<LocalTphItem>>() {}.type
            val items: List<LocalTphItem> = gson.fromJson(json, type) ?: emptyList()
            val normalized = items.map { existing ->
                val wasLegacyFailed = existing.syncStatus == "Failed" && existing.errMsg?.startsWith("404") == true
                val fixed = existing.copy(
                    status = normalizeBusinessStatus(existing.status),
                    syncStatus = if (wasLegacyFailed) "Pending" else existing.syncStatus,
                    errMsg = if (wasLegacyFailed) null else existing.errMsg
                )
                fixed
            }
            // Data-class equality detects whether normalization changed anything, so the file is
            // rewritten only when it did.
            if (normalized != items) {
                writeLocalTphs(context, normalized)
            }
            normalized
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Takes no lock itself; the mutating functions below call it while holding mutex.
     */
    suspend fun saveLocalTphs(context: Context, list: List<LocalTphItem>): Result<Unit> = withContext(Dispatchers.IO) {
        writeLocalTphs(context, list)
    }

    suspend fun addLocalTph(context: Context, item: LocalTphItem): Result<Unit> {
        return mutex.withLock {
            val current = loadLocalTphs(context).toMutableList()
            current.add(item)
            saveLocalTphs(context, current)
            upsertToTphJson(context, item)
        }
    }

    suspend fun updateLocalTph(context: Context, item: LocalTphItem): Result<Unit> {
        return mutex.withLock {
            // If no item has this localId, the list is saved unchanged, but the item is still
            // upserted into the cached TPH file.
            val current = loadLocalTphs(context).map { if (it.localId == item.localId) item else it }
            saveLocalTphs(context, current)
            upsertToTphJson(context, item)
        }
    }

    suspend fun deleteLocalTph(context: Context, localId: Long) {
        mutex.withLock {
            val current = loadLocalTphs(context)
            // An unknown localId writes nothing.
            val itemToDelete = current.find { it.localId == localId } ?: return@withLock

            val newCurrent = current.filter { it.localId != localId }
            saveLocalTphs(context, newCurrent)
            removeFromTphJson(context, itemToDelete)
        }
    }

    suspend fun updateLocalTphStatus(
        context: Context,
        localId: Long,
        status: String,
        serverId: Long? = null,
        errMsg: String? = null
    ): Result<Unit> = mutex.withLock {
        val current = loadLocalTphs(context).map {
            if (it.localId == localId) it.copy(syncStatus = status, serverId = serverId, errMsg = errMsg) else it
        }
        saveLocalTphs(context, current)
    }

    /**
     * Null or blank becomes "Y"; otherwise trimmed and upper-cased, e.g. " active " -> "ACTIVE".
     */
    private fun normalizeBusinessStatus(status: String?): String {
        return status
            ?.trim()
            ?.uppercase()
            .orEmpty()
            .ifBlank { "Y" }
    }

    /**
     * Collapses any business status to "TRUE"/"FALSE": "1", "Y", "TRUE", "ACTIVE" give "TRUE"; "n"
     * or "0" give "FALSE".
     */
    private fun toCacheStatus(status: String?): String {
        return when (normalizeBusinessStatus(status)) {
            "1", "Y", "TRUE", "ACTIVE" -> "TRUE"
            else -> "FALSE"
        }
    }

    internal fun toLocalDto(localItem: LocalTphItem): TphDto {
        // Unsynced items get the negated localId as id, e.g. localId 42 -> -42, which keeps them
        // apart from positive server ids. Sync later renames -42 to the server id.
        return TphDto(
            id = localItem.serverId ?: -localItem.localId,
            notph = localItem.notph,
            fieldcode = localItem.fieldcode,
            ancakno = localItem.ancakno,
            fcba = localItem.fcba,
            afdeling = localItem.afdeling,
            location = localItem.location,
            typetph = localItem.typetph,
            status = toCacheStatus(localItem.status),
            ha = localItem.ha ?: 0.0,
            bjr = localItem.bjr,
            weighBridgeCode = "Lokal",
            tahuntanam = localItem.tahuntanam
        )
    }

    internal fun matchesIdentity(
        dto: TphDto,
        fcba: String,
        afdeling: String,
        fieldcode: String,
        notph: String
    ): Boolean {
        return dto.fcba.equals(fcba, ignoreCase = true) &&
            dto.afdeling.equals(afdeling, ignoreCase = true) &&
            dto.fieldcode.equals(fieldcode, ignoreCase = true) &&
            dto.notph.equals(notph, ignoreCase = true)
    }

    private suspend fun upsertToTphJson(context: Context, localItem: LocalTphItem): Result<Unit> = withContext(Dispatchers.IO) {
        upsertTphJsonOnIo(context, localItem)
    }

    private suspend fun updateTphJsonId(context: Context, oldId: Long, newId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        updateTphJsonIdOnIo(context, oldId, newId)
    }

    private suspend fun removeFromTphJson(context: Context, localItem: LocalTphItem): Result<Unit> = withContext(Dispatchers.IO) {
        removeFromTphJsonOnIo(context, localItem)
    }

    suspend fun upsertCachedRemoteTph(context: Context, item: TphDto): Result<Unit> = mutex.withLock {
        withContext(Dispatchers.IO) {
            writeCachedRemoteTph(context, item)
        }
    }

    suspend fun removeCachedRemoteTph(
        context: Context,
        serverId: Long,
        fcba: String,
        afdeling: String,
        fieldcode: String,
        notph: String
    ): Result<Unit> = mutex.withLock {
        withContext(Dispatchers.IO) {
            removeCachedRemoteTphOnIo(context, serverId, fcba, afdeling, fieldcode, notph)
        }
    }

    suspend fun removeLocalMirror(
        context: Context,
        serverId: Long? = null,
        fcba: String? = null,
        afdeling: String? = null,
        fieldcode: String? = null,
        notph: String? = null
    ): Result<Unit> = mutex.withLock {
        val current = loadLocalTphs(context)
        val filtered = current.filterNot { item ->
            if (serverId != null && item.serverId == serverId) return@filterNot true
            if (fcba != null && afdeling != null && fieldcode != null && notph != null) {
                item.fcba.equals(fcba, ignoreCase = true) &&
                    item.afdeling.equals(afdeling, ignoreCase = true) &&
                    item.fieldcode.equals(fieldcode, ignoreCase = true) &&
                    item.notph.equals(notph, ignoreCase = true)
            } else {
                false
            }
        }
        saveLocalTphs(context, filtered)
    }

    suspend fun loadBlocksFromCache(context: Context): List<BlockPolygon> = withContext(Dispatchers.IO) {
        val cacheFile = File(context.filesDir, "blocks_cache.json")
        if (!cacheFile.exists()) return@withContext emptyList()

        try {
            val json = cacheFile.readText()
            val root = gson.fromJson(json, JsonArray::class.java) ?: return@withContext emptyList()
            return@withContext root.mapNotNull parseRow@{ element ->
                val row = element.asJsonObject
                // The label is the first string-valued field in the row; a blank label falls back
                // to "Block".
                val label = row.entrySet().firstOrNull {
                    it.value.isJsonPrimitive && it.value.asJsonPrimitive.isString
                }?.value?.asString.orEmpty()

                val geoElement = extractGeoJsonFromJsonObject(row) ?: return@parseRow null
                val geoObj = when {
                    geoElement.isJsonObject -> geoElement.asJsonObject
                    geoElement.isJsonPrimitive && geoElement.asJsonPrimitive.isString ->
                        runCatching { gson.fromJson(geoElement.asString, JsonObject::class.java) }.getOrNull()
                    else -> null
                } ?: return@parseRow null
                val geometry = when {
                    // A GeoJSON Feature uses its geometry. A FeatureCollection has no top-level
                    // coordinates, so such rows are dropped.
                    geoObj.has("geometry") -> geoObj.getAsJsonObject("geometry")
                    else -> geoObj
                }
                val coords = geometry.getAsJsonArray("coordinates") ?: return@parseRow null
                // Only the outer ring is kept: ring 0 of a Polygon, or ring 0 of the first part of
                // a MultiPolygon. Holes and other parts are ignored.
                val ring = when (geometry.get("type")?.asString?.lowercase().orEmpty()) {
                    "polygon" -> coords.firstOrNull()?.asJsonArray ?: return@parseRow null
                    "multipolygon" -> coords.firstOrNull()?.asJsonArray?.firstOrNull()?.asJsonArray ?: return@parseRow null
                    else -> return@parseRow null
                }
                val points = parseLineStringArray(ring)
                // Fewer than three points cannot enclose an area, so the row is skipped.
                if (points.size < 3) return@parseRow null
                BlockPolygon(label.ifBlank { "Block" }, points)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ── Block helpers ────────────────────────────────────────────────────────

    private fun extractGeoJsonFromJsonObject(row: JsonObject): JsonElement? {
        // Keys are tried in this order and the first plausible value wins; string values are only
        // checked by substring before being parsed later.
        listOf("geojson", "json", "geom", "data", "geometry").forEach { key ->
            val value = row.get(key) ?: return@forEach
            when {
                value.isJsonObject -> {
                    val obj = value.asJsonObject
                    if (obj.has("coordinates") || obj.has("type") || obj.has("features") || obj.has("geometry")) {
                        return value
                    }
                }
                value.isJsonPrimitive && value.asJsonPrimitive.isString -> {
                    val s = value.asString
                    if (s.contains("coordinates") || s.contains("type")) {
                        return value
                    }
                }
            }
        }
        // A row that is itself a geometry object is used as-is.
        if (row.has("coordinates") || row.has("features") || row.has("geometry")) {
            return row
        }
        return null
    }

    private fun parseLineStringArray(c: JsonArray): List<GeoPoint> = c.mapNotNull {
        val p = it.asJsonArray
        // GeoJSON positions are [lon, lat], so the indices are swapped for GeoPoint(lat, lon).
        if (p.size() >= 2) GeoPoint(p[1].asDouble, p[0].asDouble) else null
    }

    /**
     * Even-odd ray casting toward +x. The modulo closes the ring, so a repeated last point is
     * optional. A repeated point only forms a zero-length edge, which is skipped.
     */
    fun isPointInPolygon(point: GeoPoint, polygon: List<GeoPoint>): Boolean {
        var res = 0
        val x = point.longitude
        val y = point.latitude
        val n = polygon.size
        if (n < 3) return false
        for (i in 0 until n) {
            val p1 = polygon[i]
            val p2 = polygon[(i + 1) % n]
            if (p1.latitude != p2.latitude || p1.longitude != p2.longitude) {
                val y1 = p1.latitude
                val y2 = p2.latitude
                val x1 = p1.longitude
                val x2 = p2.longitude
                // The straddle test excludes horizontal edges, so y2 - y1 is never zero in the
                // division.
                if ((y < y1) != (y < y2) && (x < (x1 + (y - y1) * (x2 - x1) / (y2 - y1)))) {
                    res++
                }
            }
        }
        return res % 2 != 0
    }

    fun findBlockForLocation(lat: Double, lon: Double, blocks: List<BlockPolygon>): BlockPolygon? {
        val gp = GeoPoint(lat, lon)
        // With overlapping blocks, the first in list order wins.
        return blocks.find { isPointInPolygon(gp, it.points) }
    }

    // ── Sync with Server ─────────────────────────────────────────────────────

    suspend fun syncSingleTph(
        context: Context,
        api: ApiService,
        item: LocalTphItem
    ): Boolean {
        // Items already Synced return true without a request.
        if (item.syncStatus == "Synced") return true
        val status = toCacheStatus(item.status)
        val request = TphCreateRequest(
            notph = item.notph,
            fieldcode = item.fieldcode,
            ancakno = item.ancakno,
            fcba = item.fcba,
            afdeling = item.afdeling,
            typetph = item.typetph,
            ha = item.ha ?: 0.0,
            tahuntanam = item.tahuntanam,
            bjr = item.bjr,
            location = item.location,
            status = status
        )
        return try {
            val response = api.createTph(request)
            if (response.isSuccessful && response.body()?.success == true) {
                // A success response with no id records serverId 0.
                val serverId = response.body()?.data?.id ?: 0L
                updateLocalTphStatus(context, item.localId, "Synced", serverId)
                // The cached entry is renamed from -localId to the server id, matching the id
                // given in toLocalDto.
                updateTphJsonId(context, -item.localId, serverId)
                true
            } else {
                // Prefers the body's message, then the raw error body, then a fixed text.
                val errFallback = response.body()?.message ?: response.errorBody()?.string() ?: "Unknown error"
                updateLocalTphStatus(context, item.localId, "Failed", errMsg = errFallback)
                false
            }
        } catch (e: Exception) {
            updateLocalTphStatus(context, item.localId, "Failed", errMsg = e.localizedMessage)
            false
        }
    }

    suspend fun syncPendingLocalTphs(
        context: Context,
        api: ApiService
    ): Boolean {
        val current = loadLocalTphs(context)
        // Pending and Failed items are both retried, one at a time. A failure does not stop the
        // rest, but the result is false.
        val toSync = current.filter { it.syncStatus != "Synced" }
        if (toSync.isEmpty()) return true
        var allSuccess = true
        for (item in toSync) {
            val ok = syncSingleTph(context, api, item)
            if (!ok) allSuccess = false
        }
        return allSuccess
    }
}

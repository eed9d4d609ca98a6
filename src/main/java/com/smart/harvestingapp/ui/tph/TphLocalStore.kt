/*
 * Keeps two JSON lists under filesDir/sync_cache: tph_local.json holds LocalTphItem rows created
 * or edited on the device, and tph.json holds TphDto entries that merge those rows with TPHs from
 * the server. Public writers take the shared mutex, then load, change and rewrite the local list.
 * They then mirror the change into tph.json through the unlocked *OnIo helpers, so both files
 * change under one lock. An unsynced row appears in tph.json under the negative of its localId
 * until syncSingleTph posts it through ApiService, marks it Synced and replaces that id with the
 * server's. The object also holds block geometry helpers that pull GeoJSON out of rows, parse
 * coordinates and test which block polygon contains a location.
 */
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
 * Single lock for read-modify-write of sync_cache/tph_local.json and the cached TPH file. Kotlin's Mutex is
 * not reentrant, so code holding it must call only the unlocked helpers (loadLocalTphs,
 * saveLocalTphs, the *OnIo writers).
 */
object TphLocalStore {
    /**
     * Gson instance used by every read and write in this object, for both the local list and the
     * cached TphDto list.
     */
    internal val gson = Gson()
    private val mutex = Mutex()

    /**
     * A missing file gives an empty list. Each row is normalized on read: status is trimmed,
     * uppercased and defaults to "Y" when blank. A row that is "Failed" with an error starting
     * "404" goes back to "Pending" with its error cleared, so syncPendingLocalTphs retries it. For
     * example, status " y " with syncStatus "Failed" and error "404 Not Found" becomes "Y",
     * "Pending" and null. This does not lock, so callers that need a consistent read-modify-write
     * call it inside the mutex.
     */
    suspend fun loadLocalTphs(context: Context): List<LocalTphItem> = withContext(Dispatchers.IO) {
        val file = File(File(context.filesDir, "sync_cache"), "tph_local.json")
        if (!file.exists()) return@withContext emptyList()
        try {
            val json = file.readText()
            val type = object : TypeToken<List<LocalTphItem>>() {}.type
            val items: List<LocalTphItem> = gson.fromJson(json, type) ?: emptyList()
            val normalized = items.map { existing ->
                val wasLegacyFailed = existing.syncStatus == "Failed" && existing.errorMessage?.startsWith("404") == true
                val fixed = existing.copy(
                    status = normalizeBusinessStatus(existing.status),
                    syncStatus = if (wasLegacyFailed) "Pending" else existing.syncStatus,
                    errorMessage = if (wasLegacyFailed) null else existing.errorMessage
                )
                fixed
            }
            // Structural equality of the copied rows means the file is rewritten only when
            // normalization actually changed a row, not on every read.
            if (normalized != items) {
                writeLocalTphs(context, normalized)
            }
            normalized
        } catch (e: Exception) {
            // An unreadable list is moved aside, so the next write does not overwrite its entries.
            file.renameTo(File(file.parentFile, "tph_local.json.corrupt"))
            // Any read or parse failure ends here, so callers see the same empty list as for a
            // missing file.
            emptyList()
        }
    }

    /**
     * Overwrites the whole local file with the given list on the IO dispatcher, without taking the
     * mutex.
     */
    suspend fun saveLocalTphs(context: Context, list: List<LocalTphItem>): Result<Unit> = withContext(Dispatchers.IO) {
        writeLocalTphs(context, list)
    }

    /**
     * Appends the item without checking whether its localId already exists, then mirrors it into
     * tph.json. If the local save fails, it returns that failure and leaves tph.json untouched.
     * Otherwise the result is that of the tph.json upsert.
     */
    suspend fun addLocalTph(context: Context, item: LocalTphItem): Result<Unit> {
        return mutex.withLock {
            val current = loadLocalTphs(context).toMutableList()
            current.add(item)
            saveLocalTphs(context, current).onFailure { return@withLock Result.failure(it) }
            upsertToTphJson(context, item)
        }
    }

    /**
     * Replaces the row whose localId matches. If none matches, the unchanged list is written back,
     * but the item is still upserted into tph.json.
     */
    suspend fun updateLocalTph(context: Context, item: LocalTphItem): Result<Unit> {
        return mutex.withLock {
            val current = loadLocalTphs(context).map { if (it.localId == item.localId) item else it }
            saveLocalTphs(context, current).onFailure { return@withLock Result.failure(it) }
            upsertToTphJson(context, item)
        }
    }

    /**
     * An unknown localId returns without writing either file. Otherwise the row is dropped from
     * the local list and then its entry is removed from tph.json through removeFromTphJson.
     */
    suspend fun deleteLocalTph(context: Context, localId: Long) {
        mutex.withLock {
            val current = loadLocalTphs(context)
            val itemToDelete = current.find { it.localId == localId } ?: return@withLock

            val newCurrent = current.filter { it.localId != localId }
            saveLocalTphs(context, newCurrent)
            removeFromTphJson(context, itemToDelete)
        }
    }

    /**
     * Sets syncStatus, serverId and errorMessage together on the matching row. serverId and errMsg
     * default to null, so a call that omits them stores null for those fields. For example, a
     * failure call passing only errMsg leaves serverId null.
     */
    suspend fun updateLocalTphStatus(
        context: Context,
        localId: Long,
        status: String,
        serverId: Long? = null,
        errMsg: String? = null
    ): Result<Unit> = mutex.withLock {
        val current = loadLocalTphs(context).map {
            if (it.localId == localId) it.copy(syncStatus = status, serverId = serverId, errorMessage = errMsg) else it
        }
        saveLocalTphs(context, current)
    }

    /**
     * Null or blank becomes "Y", and anything else is trimmed and uppercased, so " active "
     * becomes "ACTIVE".
     */
    private fun normalizeBusinessStatus(status: String?): String {
        return status
            ?.trim()
            ?.uppercase()
            .orEmpty()
            .ifBlank { "Y" }
    }

    /**
     * Maps the normalized status to the "TRUE"/"FALSE" form used in tph.json and in create
     * requests. Null becomes "Y" and then "TRUE", while "n" becomes "N" and then "FALSE".
     */
    private fun toCacheStatus(status: String?): String {
        return when (normalizeBusinessStatus(status)) {
            "1", "Y", "TRUE", "ACTIVE" -> "TRUE"
            else -> "FALSE"
        }
    }

    /**
     * Builds the tph.json entry for a local row. The id is serverId when known, otherwise the
     * negated localId, so unsynced localId 17 is cached as -17. The "Lokal" note and the negative
     * id are what removeFromTphJsonOnIo checks before deleting by identity. A missing ha is cached
     * as luas 0.0.
     */
    internal fun toLocalDto(localItem: LocalTphItem): TphDto {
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
            luas = localItem.ha ?: 0.0,
            bjr = localItem.bjr,
            notes = "Lokal",
            tahuntanam = localItem.tahuntanam
        )
    }

    /**
     * Identity is the four fields fcba, afdeling, fieldcode and notph compared case-insensitively.
     * Kotlin's nullable equals treats two nulls as equal, so rows that both lack a field still
     * match on it.
     */
    internal fun matchesIdentity(
        dto: TphDto,
        fcba: String?,
        afdeling: String?,
        fieldcode: String?,
        notph: String?
    ): Boolean {
        return dto.fcba.equals(fcba, ignoreCase = true) &&
            dto.afdeling.equals(afdeling, ignoreCase = true) &&
            dto.fieldcode.equals(fieldcode, ignoreCase = true) &&
            dto.notph.equals(notph, ignoreCase = true)
    }

    /**
     * Called only from addLocalTph and updateLocalTph while they hold the mutex, so it switches to
     * IO without locking again.
     */
    private suspend fun upsertToTphJson(context: Context, localItem: LocalTphItem): Result<Unit> = withContext(Dispatchers.IO) {
        upsertTphJsonOnIo(context, localItem)
    }

    /**
     * Takes the mutex itself because its only caller, syncSingleTph, runs outside the lock.
     * Calling it while already holding the mutex would suspend forever, since Mutex is not
     * reentrant.
     */
    private suspend fun updateTphJsonId(context: Context, oldId: Long, newId: Long): Result<Unit> = mutex.withLock {
        updateTphJsonIdOnIo(context, oldId, newId)
    }

    /**
     * Used by deleteLocalTph inside the lock, so it only switches to IO.
     */
    private suspend fun removeFromTphJson(context: Context, localItem: LocalTphItem): Result<Unit> = withContext(Dispatchers.IO) {
        removeFromTphJsonOnIo(context, localItem)
    }

    /**
     * Public entry for caching one server TPH in tph.json under the lock. It replaces an entry
     * with the same id or identity, or appends a new one.
     */
    suspend fun upsertCachedRemoteTph(context: Context, item: TphDto): Result<Unit> = mutex.withLock {
        withContext(Dispatchers.IO) {
            writeCachedRemoteTph(context, item)
        }
    }

    /**
     * Public entry that removes, under the lock, every tph.json entry with this server id or this
     * identity.
     */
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

    /**
     * Caches a TPH the server accepted and drops the local row it replaces (the one being edited,
     * or any mirroring the same server id).
     */
    suspend fun upsertServerTph(context: Context, dto: TphDto, editingLocalId: Long?): Result<Unit> = mutex.withLock {
        // The tph.json write happens first, and its Result is not returned. The method's result
        // comes only from the local-list step.
        writeCachedRemoteTph(context, dto)
        val current = loadLocalTphs(context)
        // A null editingLocalId never equals a row's localId, so in that case only rows mirroring
        // dto.id are dropped.
        val kept = current.filterNot { it.localId == editingLocalId || it.serverId == dto.id }
        // Skips rewriting tph_local.json when nothing was removed and reports success.
        if (kept.size == current.size) Result.success(Unit) else saveLocalTphs(context, kept)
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
        // A row is removed when its serverId matches, or when all four identity arguments are
        // given and match case-insensitively. A partial identity matches nothing. The file is
        // rewritten even when no row was removed.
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

    // ── File writers (callers hold mutex or own the list) ─────────────────────

    private suspend fun writeLocalTphs(context: Context, list: List<LocalTphItem>): Result<Unit> = withContext(Dispatchers.IO) {
        // The directory is created outside runCatching, while serialization and write errors are
        // returned as a failed Result.
        val dir = File(context.filesDir, "sync_cache")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, "tph_local.json")
        runCatching {
            val json = TphLocalStore.gson.toJson(list)
            file.writeText(json)
        }
    }

    /**
     * A blocking helper with no dispatcher switch, relying on its caller already being on IO. The
     * first entry with the same id or the same identity is replaced, otherwise the entry is
     * appended. Identity matching means a local edit overwrites a server entry for the same TPH in
     * the cache.
     */
    private fun upsertTphJsonOnIo(context: Context, localItem: LocalTphItem): Result<Unit> {
        val dir = context.filesDir.resolve("sync_cache")
        val file = dir.resolve("tph.json")

        // A missing or unreadable cache file is treated as an empty list
        val current = runCatching {
            if (!file.exists()) emptyList()
            else TphLocalStore.gson.fromJson<List<TphDto>>(
                file.readText(),
                object : TypeToken<List<TphDto>>() {}.type
            ) ?: emptyList()
        }.getOrElse { emptyList() }

        val list = current.toMutableList()
        val dto = TphLocalStore.toLocalDto(localItem)

        val idx = list.indexOfFirst { d ->
            d.id == dto.id ||
                    (d.fcba.equals(localItem.fcba, ignoreCase = true) &&
                            d.afdeling.equals(localItem.afdeling, ignoreCase = true) &&
                            d.fieldcode.equals(localItem.fieldcode, ignoreCase = true) &&
                            d.notph.equals(localItem.notph, ignoreCase = true))
        }

        if (idx >= 0) list[idx] = dto else list.add(dto)

        return runCatching {
            if (!dir.exists()) dir.mkdirs()
            file.writeText(TphLocalStore.gson.toJson(list))
        }
    }

    /**
     * Renames every cached entry with oldId to newId. For example, local row 17 synced as server
     * id 502 turns entry -17 into 502. The file is rewritten even when no entry matched, and a
     * missing file is written out as an empty list.
     */
    private suspend fun updateTphJsonIdOnIo(context: Context, oldId: Long, newId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "sync_cache")
        val file = File(dir, "tph.json")

        val type = object : TypeToken<List<TphDto>>() {}.type
        val current = runCatching {
            if (!file.exists()) emptyList()
            else {
                val text = file.readText()
                TphLocalStore.gson.fromJson<List<TphDto>>(text, type) ?: emptyList()
            }
        }.getOrElse { emptyList<TphDto>() }

        val newList = current.map { dto ->
            if (dto.id == oldId) dto.copy(id = newId) else dto
        }

        runCatching {
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val json = TphLocalStore.gson.toJson(newList)
            file.writeText(json)
        }
    }

    private suspend fun removeFromTphJsonOnIo(context: Context, localItem: LocalTphItem): Result<Unit> = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "sync_cache")
        val file = File(dir, "tph.json")

        val type = object : TypeToken<List<TphDto>>() {}.type
        val current = runCatching {
            if (!file.exists()) emptyList()
            else {
                val text = file.readText()
                TphLocalStore.gson.fromJson<List<TphDto>>(text, type) ?: emptyList()
            }
        }.getOrElse { emptyList<TphDto>() }

        // Items without a server id are cached under their negated local id
        val localCacheId = localItem.serverId ?: -localItem.localId
        // An entry is removed when its id equals the row's cache id. Otherwise it is removed only
        // when the identity matches and the entry looks local, meaning its notes contain "Lokal"
        // or its id is negative. A server entry that shares the identity stays.
        val newList = current.filterNot { dto ->
            dto.id == localCacheId || (
                dto.fcba.equals(localItem.fcba, ignoreCase = true) &&
                dto.afdeling.equals(localItem.afdeling, ignoreCase = true) &&
                dto.fieldcode.equals(localItem.fieldcode, ignoreCase = true) &&
                dto.notph.equals(localItem.notph, ignoreCase = true) &&
                (dto.notes?.contains("Lokal", ignoreCase = true) == true || dto.id < 0)
            )
        }

        runCatching {
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val json = TphLocalStore.gson.toJson(newList)
            file.writeText(json)
        }
    }

    // Upserts one remote TPH item into the cache (id exact match or same identity)
    private suspend fun writeCachedRemoteTph(context: Context, item: TphDto): Result<Unit> = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "sync_cache")
        val file = File(dir, "tph.json")

        val type = object : TypeToken<List<TphDto>>() {}.type
        val current = runCatching {
            if (!file.exists()) emptyList()
            else {
                val text = file.readText()
                TphLocalStore.gson.fromJson<List<TphDto>>(text, type) ?: emptyList()
            }
        }.getOrElse { emptyList<TphDto>() }

        val list = current.toMutableList()
        // Only the first entry matching by id or identity is replaced. Any later entries that also
        // match stay in the list.
        val idx = list.indexOfFirst { dto ->
            dto.id == item.id ||
            TphLocalStore.matchesIdentity(dto, item.fcba, item.afdeling, item.fieldcode, item.notph)
        }
        if (idx >= 0) {
            list[idx] = item
        } else {
            list.add(item)
        }

        runCatching {
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val json = TphLocalStore.gson.toJson(list)
            file.writeText(json)
        }
    }

    // Removes cached remote TPH entries matching the server id or the same identity
    private suspend fun removeCachedRemoteTphOnIo(
        context: Context,
        serverId: Long,
        fcba: String,
        afdeling: String,
        fieldcode: String,
        notph: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "sync_cache")
        val file = File(dir, "tph.json")

        val type = object : TypeToken<List<TphDto>>() {}.type
        val current = runCatching {
            if (!file.exists()) emptyList()
            else {
                val text = file.readText()
                TphLocalStore.gson.fromJson<List<TphDto>>(text, type) ?: emptyList()
            }
        }.getOrElse { emptyList<TphDto>() }

        // Unlike the upsert, this drops every matching entry, not just the first.
        val newList = current.filterNot { dto ->
            dto.id == serverId || TphLocalStore.matchesIdentity(dto, fcba, afdeling, fieldcode, notph)
        }

        runCatching {
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val json = TphLocalStore.gson.toJson(newList)
            file.writeText(json)
        }
    }

    // ── Block helpers ────────────────────────────────────────────────────────

    internal fun extractGeoJsonFromJsonObject(row: JsonObject): JsonElement? {
        // Keys are tried in this order, and the first value that looks like GeoJSON wins. That
        // means an object with a coordinates, type, features or geometry member, or a string
        // containing "coordinates" or "type". A string is returned as is, without being parsed. If
        // no key qualifies, the row itself is returned when it carries coordinates, features or
        // geometry at top level, and otherwise null.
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
        if (row.has("coordinates") || row.has("features") || row.has("geometry")) {
            return row
        }
        return null
    }

    /**
     * Each element is a GeoJSON [longitude, latitude] pair, turned into GeoPoint(lat, lon), so
     * [110.4, -7.8] becomes GeoPoint(-7.8, 110.4). Pairs with fewer than two values are skipped,
     * while an element that is not an array throws.
     */
    internal fun parseLineStringArray(c: JsonArray): List<GeoPoint> = c.mapNotNull {
        val p = it.asJsonArray
        if (p.size() >= 2) GeoPoint(p[1].asDouble, p[0].asDouble) else null
    }

    /**
     * Ray casting: it counts polygon edges crossed by a horizontal ray running east from the
     * point, and an odd count means inside. Fewer than three vertices always gives false. Indexing
     * with (i + 1) % n closes the ring, so a repeated closing vertex only adds a zero-length edge,
     * which is skipped.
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
                // The straddle test (y < y1) != (y < y2) is true only when y1 differs from y2, so
                // the division never divides by zero. Its half-open form counts a vertex lying on
                // the ray's latitude once rather than twice.
                if ((y < y1) != (y < y2) && (x < (x1 + (y - y1) * (x2 - x1) / (y2 - y1)))) {
                    res++
                }
            }
        }
        return res % 2 != 0
    }

    /**
     * Returns the first block, in list order, whose polygon contains the point, so where blocks
     * overlap the earlier one wins. It returns null when no block contains it.
     */
    fun findBlockForLocation(lat: Double, lon: Double, blocks: List<BlockPolygon>): BlockPolygon? {
        val gp = GeoPoint(lat, lon)
        return blocks.find { isPointInPolygon(gp, it.points) }
    }

    // ── Sync with Server ─────────────────────────────────────────────────────

    suspend fun syncSingleTph(
        context: Context,
        api: ApiService,
        item: LocalTphItem
    ): Boolean {
        // A row already marked Synced returns true without a network call.
        if (item.syncStatus == "Synced") return true
        // The business status is sent in the same "TRUE"/"FALSE" form stored in tph.json.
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
            // Success needs both an HTTP success code and success == true in the body.
            if (response.isSuccessful && response.body()?.success == true) {
                // A response without data.id is recorded as server id 0.
                val serverId = response.body()?.data?.id ?: 0L
                // The local row is marked Synced first, then the cached entry is moved from
                // -localId to the server id. Neither Result is checked, and true is returned
                // either way.
                updateLocalTphStatus(context, item.localId, "Synced", serverId)
                updateTphJsonId(context, -item.localId, serverId)
                true
            } else {
                // The error text falls back from the body's message, to the raw error body, to
                // "Unknown error".
                val errFallback = response.body()?.message ?: response.errorBody()?.string() ?: "Unknown error"
                updateLocalTphStatus(context, item.localId, "Failed", errMsg = errFallback)
                false
            }
        } catch (e: Exception) {
            // Exceptions such as network errors also mark the row Failed, storing
            // localizedMessage, which can be null.
            updateLocalTphStatus(context, item.localId, "Failed", errMsg = e.localizedMessage)
            false
        }
    }

    suspend fun syncPendingLocalTphs(
        context: Context,
        api: ApiService
    ): Boolean {
        // The lock is held only while taking a snapshot. It is released before the network calls
        // because syncSingleTph takes the mutex again through updateLocalTphStatus and
        // updateTphJsonId.
        val current = mutex.withLock { loadLocalTphs(context) }
        // Both Pending and Failed rows are sent, so a failed row is retried on every run.
        val toSync = current.filter { it.syncStatus != "Synced" }
        if (toSync.isEmpty()) return true
        var allSuccess = true
        // Rows are sent one at a time, and a failure does not stop the rest. The result is false
        // if any row failed.
        for (item in toSync) {
            val ok = syncSingleTph(context, api, item)
            if (!ok) allSuccess = false
        }
        return allSuccess
    }
}

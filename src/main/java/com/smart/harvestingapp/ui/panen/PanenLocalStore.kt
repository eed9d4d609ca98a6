/*
 * Keeps the device's harvest (panen) records in one JSON file under the app's files directory,
 * along with cached TPH, employee and user lists, and reconciles those records with the server.
 * Reads go through an in-memory copy that is filled on the first read and replaced on every write.
 * Writes go through writePanenUnlocked, which also prunes old synced rows. A single kotlinx Mutex
 * serialises read-modify-write cycles; the Unlocked helpers do not take it themselves, and because
 * it is not reentrant, nothing called inside a locked block may take it again. Syncing pushes
 * pending rows, fetches server pages and report rows in parallel, merges them with
 * reconcileAndMergeInternal, saves the result and reloads the requested scope.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.TphDto
import com.smart.harvestingapp.data.network.UserDto
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.absensi.buildKemandoranForApi
import com.smart.harvestingapp.util.isUploadSyncExcludedLevel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object PanenLocalStore {

  /**
   * In-memory copy of the panen file, null until the first read or write. Once set, loadLocalPanen
   * returns it without touching the disk or the mutex, so every change to the stored list has to
   * pass through writePanenUnlocked, which replaces it. loadLocalPanenForScope is the exception:
   * it parses the file directly.
   */
  private var cachedPanen: List<HarvestingDto>? = null
  /**
   * TPH list from sync_cache/tph.json or from the last saveCachedTph call. It stays null until one
   * of those runs, and getMemoryCachedTph exposes that null.
   */
  private var cachedTph: List<TphDto>? = null
  /**
   * Raw entries parsed from employee.json. The code-to-name map below is built from them on the
   * first lookup. Both are kept for the life of the process, and nothing in this object clears
   * them.
   */
  private var cachedEmployees: List<Map<String, Any?>>? = null
  /**
   * Lookup map keyed by the lowercased employee code with any ".0" suffix removed. Once it exists,
   * lookupEmployeeNameAction answers from it alone and never rereads the file.
   */
  private var cachedEmployeesMap: Map<String, String>? = null

  /**
   * Gives only what is already in memory. It returns null before loadCachedTph or saveCachedTph
   * has run and never reads the file.
   */
  fun getMemoryCachedTph(): List<TphDto>? {
    return cachedTph
  }


  /**
   * Guards every read-modify-write of the panen file, and also the TPH load. kotlinx Mutex is not
   * reentrant: a coroutine holding it that calls a method which locks it again suspends forever.
   * That is why the locked blocks below call only readPanenUnlocked, writePanenUnlocked and
   * helpers that do not lock.
   */
  private val mutex = Mutex()
  private val gson = Gson()
  /**
   * Relative to filesDir, this names the same file the other methods build with
   * File(File(filesDir, "sync_cache"), "panen_local.json").
   */
  private const val FILE_NAME = "sync_cache/panen_local.json"
  /**
   * Target type handed to Gson when loadLocalPanenForScope parses the file itself.
   */
  private val listType = HarvestingDtoListType().type


  /**
   * trailingDigitsRegex captures the digit run that ends a value. allDigitsRegex finds every digit
   * run and is only consulted when the value does not end in a digit. Both serve
   * extractTrailingDigitsOrNull.
   */
  private val trailingDigitsRegex = Regex("(\\d+)$")
  private val allDigitsRegex = Regex("\\d+")

  /**
   * Turns the UI's "all" choices into an empty filter. "ALL" or "Semua", in any case and with
   * surrounding spaces, become "", which every scope check treats as no restriction. Any other
   * value comes back trimmed, and null becomes "".
   */
  internal fun normalizeOptionalAll(value: String?): String {
    val clean = value?.trim().orEmpty()
    return if (clean.equals("ALL", ignoreCase = true) || clean.equals("Semua", ignoreCase = true)) "" else clean
  }


  // Load pakai mutex
  suspend fun loadLocalPanen(context: Context): List<HarvestingDto> {

    // 1. Return cache RAM instan jika ada
    cachedPanen?.let { return it }

    // 2. Tunggu antrean menulis (kalau ada)
    return mutex.withLock {
      // On a cache miss the lock makes the caller wait for a write in progress. readPanenUnlocked
      // then checks the cache again inside the lock, so a list written meanwhile is returned
      // instead of rereading the file.
      readPanenUnlocked(context)
    }
  }

  // Save pakai mutex agar penulisan tidak saling tumpang tindih
  suspend fun saveLocalPanen(context: Context, list: List<HarvestingDto>): Result<Unit> = mutex.withLock {
    // The write goes through writePanenUnlocked, so the list is pruned before it is cached and
    // stored. I/O or serialisation errors come back as Result.failure rather than being thrown.
    writePanenUnlocked(context, list)
  }

  /**
   * Modification time in milliseconds, or 0 when the file does not exist yet. A caller comparing
   * times therefore sees a missing file as older than any saved one.
   */
  fun getLocalPanenLastModified(context: Context): Long {
    val file = File(File(context.filesDir, "sync_cache"), "panen_local.json")
    return if (file.exists()) file.lastModified() else 0L
  }

  internal suspend fun writePanenUnlocked(context: Context, list: List<HarvestingDto>): Result<Unit> = withContext(
    Dispatchers.IO
  ) {
    try {

      // The copy keeps pruning from modifying the caller's list. It also stops later changes the
      // caller makes to its list from reaching the cache.
      val memorySnapshot = ArrayList(list)
      pruneOldRecords(memorySnapshot)
      // The cache is replaced before the file is written. If writing throws, memory already holds
      // the new list while the file keeps the old one, and the error is returned as
      // Result.failure.
      cachedPanen = memorySnapshot

      val file = File(File(context.filesDir, "sync_cache"), "panen_local.json")
      file.parentFile?.mkdirs()
      // serializeNulls writes null fields explicitly as null. The shared gson used for reading
      // does not need that to parse them back.
      val json = com.google.gson.GsonBuilder().serializeNulls().create().toJson(memorySnapshot)
      file.writeText(json)

      Result.success(Unit)
    } catch (e: Exception) {
      android.util.Log.e("StoreAPI", "Gagal menulis panen: ${e.message}")
      Result.failure(e)
    }
  }


  /**
   * Drops rows that are synced (positive id and a status other than Draft, case ignored) and dated
   * in an earlier calendar month. This happens only from the 6th day of the current month on; on
   * days 1 to 5 nothing is removed. The image file at local_image_path is deleted together with
   * its row. Pending rows, and rows whose tanggal does not parse, are always kept.
   */
  private fun pruneOldRecords(list: MutableList<HarvestingDto>) {
    val calSys = Calendar.getInstance()
    val daySys = calSys.get(Calendar.DAY_OF_MONTH)
    val yearSys = calSys.get(Calendar.YEAR)
    val monthSys = calSys.get(Calendar.MONTH)
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    list.removeAll { item ->
      val isSynced = item.id != null && item.id!! > 0L &&
        !item.status_harvesting.equals("Draft", ignoreCase = true)

      // Pending rows are never pruned, so nothing that still has to be uploaded is lost.
      if (!isSynced) return@removeAll false

      // SimpleDateFormat.parse reads only the leading yyyy-MM-dd part, so a value with a time
      // after it still yields a date. A blank or unparsable tanggal makes parse throw, which keeps
      // the row.
      val itemDate = runCatching { sdf.parse(item.tanggal ?: "") }.getOrNull() ?: return@removeAll false
      val calItem = Calendar.getInstance().apply { time = itemDate }
      val yearItem = calItem.get(Calendar.YEAR)
      val monthItem = calItem.get(Calendar.MONTH)

      // Calendar.MONTH is zero-based, and the year is compared first. A row from December of last
      // year counts as older while today is in January. A row from this month is kept whatever its
      // day.
      val isPreviousMonthOrOlder = (yearItem < yearSys || (yearItem == yearSys && monthItem < monthSys))

      if (isPreviousMonthOrOlder) {
        // Example: with today on the 5th, a synced row from last month stays; from the 6th it is
        // removed, along with its photo.
        if (daySys >= 6) {
          item.local_image_path?.takeIf { it.isNotBlank() }?.let {
            val f = java.io.File(it)
            if (f.exists()) f.delete()
          }
          return@removeAll true
        }
      }
      false
    }
  }

    /**
     * Reads on the IO dispatcher without taking the mutex and returns the cache when it is set. A
     * missing file, a read error or bad JSON all give an empty list. That empty list is cached
     * too, so the file is not retried until a write replaces the cache.
     */
    internal suspend fun readPanenUnlocked(context: Context): List<HarvestingDto> {
        return kotlinx.coroutines.withContext(Dispatchers.IO) {
            PanenLocalStore.cachedPanen?.let { return@withContext it }

            val data = runCatching {
                val file = File(File(context.filesDir, "sync_cache"), "panen_local.json")
                // The return@runCatching leaves only the runCatching lambda. The empty list it
                // yields is still cached below.
                if (!file.exists()) return@runCatching emptyList()

                val type = object : TypeToken<List<HarvestingDto>>() {}.type
                file.bufferedReader(Charsets.UTF_8).use {
                    PanenLocalStore.gson.fromJson<List<HarvestingDto>>(it, type) ?: emptyList()
                }
            }.getOrDefault(emptyList())

            PanenLocalStore.cachedPanen = data
            data
        }
    }

    /**
     * Menghapus panen lokal yang sudah terunggah (ada ID, bukan Draft) dari bulan sebelumnya
     * bila tanggal hari ini >= 6.
     * @return true jika ada data yang dihapus
     */
    suspend fun prunePreviousMonthPanenIfNeeded(context: Context): Boolean = mutex.withLock {
        val list = readPanenUnlocked(context).toMutableList()
        // Same rule as pruneOldRecords, applied on demand to the stored list. It returns whether
        // anything was removed, and the file is rewritten only in that case.
        if (list.isEmpty()) return@withLock false

        val cal = Calendar.getInstance()
        val todayDay = cal.get(Calendar.DAY_OF_MONTH)
        val currentYear = cal.get(Calendar.YEAR)
        val currentMonth = cal.get(Calendar.MONTH)

        // Before the 6th the method returns false without scanning, so last month's uploaded rows
        // stay visible during the first five days of a month.
        if (todayDay < 6) return@withLock false

        var changed = false
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // A null id counts as 0, so a row that never reached the server is never removed here.
            val isUploaded = (item.id ?: 0L) > 0L
            val isDraft = item.status_harvesting.equals("Draft", ignoreCase = true)
            // Hapus data yang sudah di Server (ada ID) dan bukan Draft
            if (isUploaded && !isDraft) {
                val tanggalStr = item.tanggal.orEmpty()
                val parsedDate = runCatching { fmt.parse(tanggalStr) }.getOrNull()
                // A row whose date does not parse is kept, as in pruneOldRecords.
                if (parsedDate != null) {
                    val c = Calendar.getInstance().apply { time = parsedDate }
                    val y = c.get(Calendar.YEAR)
                    val m = c.get(Calendar.MONTH)
                    // Jika bulan/tahun lebih lama dari bulan berjalan
                    val isOlderMonth = y < currentYear || (y == currentYear && m < currentMonth)

                    if (isOlderMonth) {
                        // Hapus fisik foto jika ada
                        val path = item.local_image_path
                        if (!path.isNullOrBlank()) {
                            val f = java.io.File(path)
                            if (f.exists()) f.delete()
                        }
                        iterator.remove()
                        changed = true
                    }
                }
            }
        }
        if (changed) {
            // writePanenUnlocked runs pruneOldRecords again on the result. With the same rule
            // applied twice, that removes nothing further.
            writePanenUnlocked(context, list)
        }
        changed
    }

    /**
     * Load local panen yang tanggal-nya cocok dengan dateStr (YYYY-MM-DD atau YYYY-MM).
     */
    suspend fun loadLocalPanenForDate(context: Context, dateStr: String): List<HarvestingDto> {
        // A 7-character value is taken as yyyy-MM and matches every row whose normalised date
        // starts with it. Any other value must equal the normalised date, case ignored. Blank
        // input returns an empty list without loading anything.
        val normalized = dateStr.trim()
        if (normalized.isEmpty()) return emptyList()
        return loadLocalPanen(context).filter { panen ->
            val ent = normalizeTanggalYmd(panen.tanggal, "")
            if (normalized.length == 7) {
                ent.startsWith(normalized)
            } else {
                ent.equals(normalized, ignoreCase = true)
            }
        }
    }

    /**
     * Load local panen yang sesuai dengan tanggal dan scope. Filter di background thread.
     */
    suspend fun loadLocalPanenForScope(
        context: Context,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kemandoran: String,
        level: String? = null
    ): List<HarvestingDto> = withContext(Dispatchers.Default) {
        val normalized = dateStr.trim()
        // A blank date returns an empty list, whatever the scope values are.
        if (normalized.isEmpty()) return@withContext emptyList()
        // When fcba, afdeling, kemandoran and level are all blank, only the date filter is
        // applied.
        val scopeFilter = fcba.isNotBlank() || afdeling.isNotBlank() || kemandoran.isNotBlank() || 
                          !level.isNullOrBlank()
        // Baca file langsung agar filter scope bisa di-background thread
        val file = File(context.filesDir, FILE_NAME)
        // The file is parsed on every call and neither the cache nor the mutex is used, so the
        // result reflects what is on disk at that moment. A missing file or a parse error gives an
        // empty list.
        val list = if (!file.exists()) emptyList() else {
            runCatching { gson.fromJson<List<HarvestingDto>>(file.readText(), listType).orEmpty() }
                .getOrElse { emptyList() }
        }
        list.asSequence().filter { panen ->
            val panenYmd = normalizeTanggalYmd(panen.tanggal, "")
            val matchesDate = if (normalized.length == 7) {
                panenYmd.startsWith(normalized)
            } else {
                panenYmd.equals(normalized, ignoreCase = true)
            }
            if (!matchesDate) return@filter false
            if (!scopeFilter) return@filter true
            // The scope follows the same rules as everywhere else in the store (afdeling codes
            // cleaned, kemandoran by trailing digits, level exemptions).
            matchesPanenScopeRow(panen, normalized, fcba, afdeling, kemandoran, context, level)
        }.toList()
    }

    suspend fun addLocalPanen(context: Context, harvest: HarvestingDto) {
        // Names are filled in before the lock is taken. Enrichment reads only the employee cache
        // and never locks, so the mutex is held just for the append and write.
        val enrichedPanen = enrichHarvestingName(context, harvest)
        mutex.withLock {
            val list = readPanenUnlocked(context).toMutableList()
            // The row is appended without checking for an existing row with the same document, so
            // adding one harvest twice stores two rows.
            list += enrichedPanen
            writePanenUnlocked(context, list)
        }
        // Jeda singkat sebelum menjadwalkan sinkronisasi
        kotlinx.coroutines.delay(500)
        // A sync job is requested after the 500 ms pause whether or not the write succeeded,
        // because the Result of writePanenUnlocked is not checked here.
        PanenSyncScheduler.enqueueOneTime(context)
    }



    suspend fun importLocalPanen(context: Context, jsonText: String): PanenImportResult {
        val cleanJson = jsonText.trim()
        // Blank input and JSON that Gson cannot read both raise IllegalArgumentException, with a
        // message meant for the user. Nothing is stored in either case.
        if (cleanJson.isBlank()) {
            throw IllegalArgumentException("File kosong atau tidak valid")
        }
        val type = object : TypeToken<List<HarvestingDto>>() {}.type
        val importedRows = try {
            gson.fromJson<List<HarvestingDto>>(cleanJson, type).orEmpty()
        } catch (t: Throwable) {
            throw IllegalArgumentException("Format file JSON hasil panen tidak valid")
        }
        if (importedRows.isEmpty()) {
            // An empty array returns zero counts without writing the file or scheduling a sync.
            return PanenImportResult(0, 0, 0)
        }

        var inserted = 0
        var replaced = 0
        var skipped = 0

        val result = mutex.withLock {
            val list = readPanenUnlocked(context).toMutableList()
            val indexByKey = mutableMapOf<String, Int>()

            // Indexes the stored rows by import key. When two stored rows share a key, the later
            // index overwrites the earlier one, so imports merge into the last of them. Rows whose
            // key is blank are not indexed.
            list.forEachIndexed { index, dto ->
                val key = panenImportKey(dto)
                if (key.isNotBlank()) {
                    indexByKey[key] = index
                }
            }

            importedRows.forEach { imported ->
                val clean = sanitizeImportedPanen(imported)
                val key = panenImportKey(clean)
                if (key.isBlank()) {
                    skipped += 1
                } else {
                    val existingIndex = indexByKey[key]
                    if (existingIndex != null && existingIndex in list.indices) {
                        // The stored row is passed as local and the imported one as remote.
                        // Imported non-blank values replace most fields, while stored names and
                        // the image path are kept.
                        val merged = mergeUploadedPanen(list[existingIndex], clean)
                        list[existingIndex] = enrichHarvestingName(context, merged)
                        replaced += 1
                    } else {
                        list.add(enrichHarvestingName(context, clean))
                        // A new row is indexed at once, so a second row with the same key later in
                        // the same file merges into it instead of being added again. Example:
                        // three imported rows with keys k1, k1 and blank, none stored, give
                        // inserted 1, replaced 1, skipped 1.
                        indexByKey[key] = list.lastIndex
                        inserted += 1
                    }
                }
            }

            // A failed write is ignored here; the counts are still reported.
            writePanenUnlocked(context, list)
            PanenImportResult(inserted, replaced, skipped)
        }

        // A sync is requested only when something was inserted or replaced. An import that only
        // skipped rows leaves the scheduler alone.
        if (result.inserted > 0 || result.replaced > 0) {
            PanenSyncScheduler.enqueueOneTime(context)
        }

        return result
    }


    suspend fun loadCachedTph(context: Context): List<TphDto> = withContext(Dispatchers.IO) {
        // Taking the panen mutex makes a TPH load wait for any panen write in progress. The file
        // itself is read on the IO dispatcher.
        mutex.withLock { loadCachedTphAction(context) }
    }

    /**
     * Returns the cached list when set. Otherwise it reads tph.json, and a missing file or bad
     * JSON gives an empty list that is cached as well.
     */
    private fun loadCachedTphAction(context: Context): List<TphDto> {
        PanenLocalStore.cachedTph?.let { return it }

        return runCatching {
            val tphFile = File(File(context.filesDir, "sync_cache"), "tph.json")
            if (!tphFile.exists()) {
                emptyList()
            } else {
                val type = TphDtoListType().type
                PanenLocalStore.gson.fromJson<List<TphDto>>(tphFile.readText(), type) ?: emptyList()
            }
        }.getOrElse { emptyList() }.also {
            PanenLocalStore.cachedTph = it
        }
    }

    private fun saveCachedTph(list: List<TphDto>, context: Context): Result<Unit> {
        // Memory is updated before the file is written, so readers see the new list even when the
        // write fails. The sync_cache directory is created if it is missing.
        PanenLocalStore.cachedTph = list
        return try {
            val dir = File(context.filesDir, "sync_cache").apply { if (!exists()) mkdirs() }
            val file = File(dir, "tph.json")
            file.writeText(PanenLocalStore.gson.toJson(list))
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun saveCachedTph(context: Context, list: List<TphDto>): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Any I/O or serialization error comes back as a failed Result instead of being
            // thrown. The file is rewritten whole each time, at sync_cache/tph.json where the
            // readers look.
            saveCachedTph(list, context)
        }

    suspend fun lookupEmployeeName(context: Context, NIK: String?): String? =
        withContext(Dispatchers.IO) {
            // Moves the lookup to the IO dispatcher, because the first call may read and parse
            // employee.json.
            lookupEmployeeNameAction(NIK, context)
        }

    suspend fun enrichHarvestingName(context: Context, item: HarvestingDto): HarvestingDto {
        // Treats blank, "-", "." and "null" in any case as no name. Only such names trigger a
        // lookup.
        fun String?.isMissingName(): Boolean {
            val t = this?.trim().orEmpty()
            return t.isBlank() || t == "-" || t == "." || t.equals("null", true) || t.equals("NULL", true)
        }

        val nama = if (item.nama_karyawan.isMissingName()) {
            // If the lookup finds nothing, the original value is kept, even a placeholder such as
            // "-". Only the two name fields of the copy differ from the input.
            lookupEmployeeName(context, item.kode_karyawan) ?: item.nama_karyawan
        } else item.nama_karyawan

        // Fallback untuk kerani jika kosong
        val keraniNik = item.kode_karyawan_kerani
        val namaKerani = if (item.nama_karyawan_kerani.isMissingName()) {
            val lookedUp = lookupEmployeeName(context, keraniNik)
            lookedUp ?: item.nama_karyawan_kerani
        } else item.nama_karyawan_kerani

        return item.copy(
            nama_karyawan = nama,
            nama_karyawan_kerani = namaKerani
        )
    }

    /**
     * Pending means the row has no server id (null or zero or less) or is explicitly Draft.
     * Example: id 15 with status "Sent" is not pending; id 15 with "draft" is pending, and so is
     * any row with id null.
     */
    fun isLocalPanenPending(item: HarvestingDto): Boolean =
        item.id == null || item.id <= 0L || item.status_harvesting.equals("Draft", ignoreCase = true)

    fun mergeUploadedPanen(local: HarvestingDto, remote: HarvestingDto): HarvestingDto {
        // The remote value wins unless it is missing, or is "0" while the local value is something
        // else. Example: local "12" and remote "0" give "12"; local "12" and remote "10" give
        // "10"; both missing give the default "0". The comparison is on text, so "0.0" counts as a
        // real value.
        fun pickBetter(lokal: String?, remote: String?, default: String = "0"): String {
            val r = remote?.trim()?.takeIf { it.isNotBlank() && it != "null" }
            val l = lokal?.trim()?.takeIf { it.isNotBlank() && it != "null" }
            return when {
                r == null -> l ?: default
                r == "0" && l != null && l != "0" -> l
                else -> r
            }
        }

        // Blank, "-" and "null" from the remote side count as no value, so the local field is
        // kept.
        fun cleanRemote(v: String?) = v?.trim()?.takeIf { it.isNotBlank() && it != "-" && !it.equals("null", true) }

        // Takes the remote status when it is non-blank and not Draft, otherwise a local status
        // that is not Draft, otherwise "Sent". Example: remote "Draft" with local "Draft" gives
        // "Sent", so a merged upload is never left pending by status. A blank local status is not
        // Draft and is passed through as it is.
        val normalizedStatus = remote.status_harvesting
            ?.takeIf { it.isNotBlank() && !it.equals("Draft", ignoreCase = true) }
            ?: local.status_harvesting?.takeIf { !it.equals("Draft", ignoreCase = true) }
            ?: "Sent"

        fun cleanNama(raw: String?) : String? {
            val t = raw?.trim().orEmpty()
            return if (t.isBlank() || t == "-" || t == "." || t.equals("null", true) || t.equals("NULL", true)) null else t
        }

        // Names prefer the local value, unlike most fields, so a name already on the device is not
        // replaced by the server's.
        val namaKar = cleanNama(local.nama_karyawan) ?: cleanNama(remote.nama_karyawan)
        val namaKerani = cleanNama(local.nama_karyawan_kerani) ?: cleanNama(remote.nama_karyawan_kerani)

        // id comes from the remote side when it has one. tanggal takes the remote date normalised
        // to yyyy-MM-dd, falling back to the normalised local date and then to the raw local text,
        // so an unparsable local date is kept rather than cleared. local_image_path keeps the
        // local file first. Every other field not listed stays as in local.
        return local.copy(
            id = remote.id ?: local.id,
            nodokumen = cleanRemote(remote.nodokumen) ?: local.nodokumen,
            tanggal = normalizeTanggalYmd(cleanRemote(remote.tanggal), normalizeTanggalYmd(local.tanggal, local.tanggal ?: "")).takeIf { it.isNotBlank() } ?: cleanRemote(local.tanggal) ?: local.tanggal ?: "",
            kode_karyawan = cleanRemote(remote.kode_karyawan) ?: local.kode_karyawan,
            nama_karyawan = namaKar,
            nama_karyawan_kerani = namaKerani,
            tph = cleanRemote(remote.tph) ?: local.tph,
            fieldcode = cleanRemote(remote.fieldcode) ?: local.fieldcode,
            output = pickBetter(local.output, remote.output),
            brondol = pickBetter(local.brondol, remote.brondol),
            noancak = cleanRemote(remote.noancak) ?: local.noancak,
            mentah = pickBetter(local.mentah, remote.mentah),
            overripe = pickBetter(local.overripe, remote.overripe),
            busuk = pickBetter(local.busuk, remote.busuk),
            busuk2 = pickBetter(local.busuk2, remote.busuk2),
            buahkecil = pickBetter(local.buahkecil, remote.buahkecil),
            parteno = pickBetter(local.parteno, remote.parteno),
            parteno50plus = pickBetter(local.parteno50plus, remote.parteno50plus),
            tangkaipanjang = pickBetter(local.tangkaipanjang, remote.tangkaipanjang),
            alasbrondol = cleanRemote(remote.alasbrondol) ?: local.alasbrondol,
            kemandoran = cleanRemote(remote.kemandoran) ?: local.kemandoran,
            location = cleanRemote(remote.location) ?: local.location,
            id_device = cleanRemote(remote.id_device) ?: local.id_device,
            card_id = cleanRemote(remote.card_id) ?: local.card_id,
            local_image_path = local.local_image_path ?: remote.local_image_path,
            images = cleanRemote(remote.images) ?: local.images,
            status_tph = cleanRemote(remote.status_tph) ?: local.status_tph,
            no_spb = cleanRemote(remote.no_spb) ?: local.no_spb,
            fcba_destination = cleanRemote(remote.fcba_destination) ?: local.fcba_destination,
            afdeling_destination = cleanRemote(remote.afdeling_destination) ?: local.afdeling_destination,
            output_ai = cleanRemote(remote.output_ai) ?: local.output_ai,
            fcba = cleanRemote(remote.fcba) ?: local.fcba,
            afdeling = cleanRemote(remote.afdeling) ?: local.afdeling,
            status_harvesting = normalizedStatus
        )
    }

    /**
     * Documents are compared trimmed and lowercased, so " DOC-1" and "doc-1" are the same
     * document.
     */
    fun normalizeDoc(value: String?): String = value?.trim()?.lowercase(Locale.ROOT).orEmpty()

    private fun lookupEmployeeNameAction(nik: String?, context: Context): String? {
        // The code is trimmed and lowercased, and ".0" is stripped. Gson reads a number into an
        // Any value as a Double, so a numeric code shows up as "12345.0"; stripping the suffix on
        // both sides lets it match the input "12345".
        val key = (nik?.trim()?.lowercase() ?: "").removeSuffix(".0")
        if (key.isBlank()) return null

        // Once the map exists, a code missing from it returns null without rereading the file.
        PanenLocalStore.cachedEmployeesMap?.let { return it[key] }

        val list = PanenLocalStore.cachedEmployees ?: runCatching {
            val employeeFile = File(File(context.filesDir, "sync_cache"), "employee.json")
            if (!employeeFile.exists()) {
                emptyList()
            } else {
                val type = EmployeeMapListType().type
                employeeFile.bufferedReader().use {
                    PanenLocalStore.gson.fromJson<List<Map<String, Any?>>>(it, type) ?: emptyList()
                }
            }
        }.getOrElse { emptyList() }.also {
            PanenLocalStore.cachedEmployees = it
        }

        val map = HashMap<String, String>(list.size)
        for (e in list) {
            var code: String? = null
            var name: String? = null
            // Every non-null entry is checked; a later matching key overrides an earlier one.
            for ((k, v) in e) {
                if (v == null) continue
                // Field names are reduced to lowercase letters and digits, so "FC_CODE" and
                // "FcCode" both become "fccode" and "Nama Karyawan" becomes "namakaryawan". This
                // lets differently spelled exports share one lookup.
                val nk = k.lowercase().replace(Regex("[^a-z0-9]"), "")
                if (nk == "fccode" || nk == "kodekaryawan" || nk == "nik") {
                    val codeStr = v.toString().trim().lowercase().removeSuffix(".0")
                    if (codeStr.isNotBlank() && codeStr != "null") {
                        code = codeStr
                    }
                }
                if (nk == "fcname" || nk == "name" || nk == "namakaryawan") {
                    val nameStr = v.toString().trim()
                    if (nameStr.isNotBlank() && !nameStr.equals("null", ignoreCase = true)) {
                        name = nameStr
                    }
                }
            }

            // Entries missing either a code or a name are skipped. When two entries share a code,
            // the later one overwrites the name.
            if (!code.isNullOrBlank() && !name.isNullOrBlank()) {
                map[code] = name
            }
        }

        PanenLocalStore.cachedEmployeesMap = map
        return map[key]
    }

    /**
     * Identity used to de-duplicate rows. A positive server id gives "id:42". Without one,
     * document and employee code give "doc:doc-1|nik:k7", then the document alone. As a last
     * resort, ten lowercased fields are joined with "|". The id and doc forms match
     * reportRowStableKey, so keys from DTOs and report rows can be compared directly.
     */
    fun panenStableKey(dto: HarvestingDto): String {
        fun part(v: String?): String = v.orEmpty().trim().lowercase()
        val doc = normalizeDoc(dto.nodokumen)
        val nik = part(dto.kode_karyawan)
        val serverId = dto.id?.takeIf { it > 0L }?.toString().orEmpty()
        return when {
            serverId.isNotBlank() -> "id:$serverId"
            doc.isNotBlank() && nik.isNotBlank() -> "doc:$doc|nik:$nik"
            doc.isNotBlank() -> "doc:$doc"
            else -> "row:${listOf(dto.tanggal, dto.fcba, dto.afdeling, dto.kemandoran, dto.tph, dto.fieldcode, dto.kode_karyawan, dto.noancak, dto.output, dto.brondol).joinToString("|") { it.orEmpty().trim().lowercase() }}"
        }
    }

    /**
     * Same prefixes as panenStableKey, but the id is used as its text without a positivity check.
     * A row with neither id nor document gives "", which the reconciliation treats as unmatchable
     * and skips.
     */
    fun reportRowStableKey(row: Map<String, Any?>): String {
        val doc = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])
            ?.toString().orEmpty().trim().lowercase()
        val nik = (row["kode_karyawan"] ?: row["nik"] ?: row["NIK"] ?: row["fccode"] ?: row["FCCODE"])
            ?.toString().orEmpty().trim().lowercase()
        val serverId = row["id"]?.toString()?.trim().orEmpty()
        return when {
            serverId.isNotBlank() -> "id:$serverId"
            doc.isNotBlank() && nik.isNotBlank() -> "doc:$doc|nik:$nik"
            doc.isNotBlank() -> "doc:$doc"
            else -> ""
        }
    }

    /**
     * Yields "" unless both document and employee code are present, so callers can test a key with
     * isBlank alone.
     */
    private fun panenDocNikKey(dto: HarvestingDto): String {
        val doc = normalizeDoc(dto.nodokumen)
        val nik = dto.kode_karyawan.orEmpty().trim().lowercase()
        return if (doc.isNotBlank() && nik.isNotBlank()) "doc:$doc|nik:$nik" else ""
    }

    private fun panenDocKey(dto: HarvestingDto): String {
        val doc = normalizeDoc(dto.nodokumen)
        return if (doc.isNotBlank()) "doc:$doc" else ""
    }

    /**
     * Unlike panenStableKey, the server id is ignored, so imported rows match on what the file
     * carries. Without a document, the key is built from date, employee code, field code, TPH and
     * ancak number. The first four must all be non-blank or the row is skipped. Example:
     * "row:yyyy-MM-dd|k7|b01|12|" when noancak is empty.
     */
    private fun panenImportKey(dto: HarvestingDto): String {
        val docNik = panenDocNikKey(dto)
        if (docNik.isNotBlank()) return docNik

        val doc = panenDocKey(dto)
        if (doc.isNotBlank()) return doc

        val tanggal = normalizeTanggalYmd(dto.tanggal, "")
        val nik = dto.kode_karyawan.orEmpty().trim().lowercase()
        val fieldcode = dto.fieldcode.orEmpty().trim().lowercase()
        val tph = dto.tph.orEmpty().trim().lowercase()
        val noAncak = dto.noancak.orEmpty().trim().lowercase()
        return if (tanggal.isBlank() || nik.isBlank() || fieldcode.isBlank() || tph.isBlank()) "" else {
            "row:$tanggal|$nik|$fieldcode|$tph|$noAncak"
        }
    }

    private fun sanitizeImportedPanen(item: HarvestingDto): HarvestingDto {
        // The date is normalised but falls back to the raw trimmed text when it cannot be parsed.
        // A missing status becomes "Sent" for rows with a positive id and "Draft" otherwise, so
        // imported rows without a server id are queued for upload.
        val tanggal = normalizeTanggalYmd(item.tanggal, item.tanggal.orEmpty())
        val fallbackStatus = if ((item.id ?: 0L) > 0L) "Sent" else "Draft"
        val status = item.status_harvesting?.trim().takeIf { !it.isNullOrBlank() } ?: fallbackStatus
        return item.copy(
            tanggal = tanggal.ifBlank { item.tanggal.orEmpty().trim() },
            status_harvesting = status
        )
    }

    /**
     * Reads the document and employee code under the alternative column names used by report rows,
     * giving "" unless both are present.
     */
    private fun reportRowDocNikKey(row: Map<String, Any?>): String {
        val doc = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])
            ?.toString().orEmpty().trim().lowercase()
        val nik = (row["kode_karyawan"] ?: row["nik"] ?: row["NIK"] ?: row["fccode"] ?: row["FCCODE"])
            ?.toString().orEmpty().trim().lowercase()
        return if (doc.isNotBlank() && nik.isNotBlank()) "doc:$doc|nik:$nik" else ""
    }

    /**
     * Document-only key for report rows, "" when the row carries none of the three document
     * columns.
     */
    private fun reportRowDocKey(row: Map<String, Any?>): String {
        val doc = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])
            ?.toString().orEmpty().trim().lowercase()
        return if (doc.isNotBlank()) "doc:$doc" else ""
    }

    /**
     * Fills tanggal, fcba, afdeling and kemandoran from the scope only where the row's own value
     * is null or blank. Existing values are never replaced, and a blank scope value leaves the
     * field as it was.
     */
    fun withPanenScopeDefaults(
        dto: HarvestingDto,
        tanggal: String,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?
    ): HarvestingDto {
        val t = tanggal.trim()
        val f = fcba.orEmpty().trim()
        val a = afdeling.orEmpty().trim()
        val k = kemandoran.orEmpty().trim()
        return dto.copy(
            tanggal = dto.tanggal.takeIf { !it.isNullOrBlank() } ?: t.takeIf { it.isNotBlank() } ?: dto.tanggal,
            fcba = dto.fcba.takeIf { !it.isNullOrBlank() } ?: f.takeIf { it.isNotBlank() } ?: dto.fcba,
            afdeling = dto.afdeling.takeIf { !it.isNullOrBlank() } ?: a.takeIf { it.isNotBlank() } ?: dto.afdeling,
            kemandoran = dto.kemandoran.takeIf { !it.isNullOrBlank() } ?: k.takeIf { it.isNotBlank() } ?: dto.kemandoran
        )
    }

    /**
     * Reduces an afdeling to lowercase letters and digits with an "afd" prefix. "Afd-01" and "01"
     * both become "afd01" and compare equal. A blank value becomes "afd", which matches only
     * another blank.
     */
    private fun cleanAfd(value: String?): String {
        val raw = value.orEmpty().trim().lowercase()
        val clean = raw.replace(Regex("[^a-z0-9]"), "")
        return if (clean.startsWith("afd")) clean else "afd$clean"
    }

    /**
     * Uppercases the value and strips the words AFDELING, AFD, SECTION and SEC and every
     * non-alphanumeric character. The longer words are removed first so that "AFDELING" does not
     * leave "ELING" behind. Example: "Afdeling 01" gives "01" and "sec-a" gives "A".
     */
    fun cleanAfdForApi(value: String): String {
        return value
            .trim()
            .uppercase()
            .replace("AFDELING", "")
            .replace("AFD", "")
            .replace("SECTION", "")
            .replace("SEC", "")
            .replace(Regex("[^A-Z0-9]"), "")
    }

    /**
     * Returns the number in a code without leading zeros, or null when there is none. "KMD07"
     * gives "7". "A12B" has no trailing digits, so the last run "12" is used. Digits too long for
     * an Int give null.
     */
    fun extractTrailingDigitsOrNull(value: String): String? {
        val v = value.trim()
        if (v.isBlank()) return null
        val m = trailingDigitsRegex.find(v)
        // Prefer digits at the end; otherwise take the last digit run anywhere in the value
        val d = m?.groupValues?.getOrNull(1) ?: allDigitsRegex.findAll(v).lastOrNull()?.value
        return d?.toIntOrNull()?.toString()
    }

    fun loadCachedUsers(context: Context): List<UserDto> {
        // The return inside runCatching leaves loadCachedUsers itself, because runCatching is
        // inline. A missing users.json, a read error or bad JSON all give an empty list, and
        // nothing is cached between calls.
        return runCatching {
            val cacheFile = File(File(context.filesDir, "sync_cache"), "users.json")
            if (!cacheFile.exists()) return emptyList()
            val type = object : TypeToken<List<UserDto>>() {}.type
            Gson().fromJson<List<UserDto>>(cacheFile.readText(), type).orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Tries progressively looser matches and returns the first user found: exact username, exact
     * idkaryawan, numeric id as text, exact fullname, then idkaryawan with punctuation removed.
     * Example: "KR-001" matches idkaryawan "KR001" at that last step. Placeholder values "-", "."
     * and "null" never match.
     */
    fun findUserByCreatedBy(users: List<UserDto>, creator: String?): UserDto? {
        val createdRaw = creator?.trim().orEmpty()
        if (createdRaw.isBlank() || createdRaw == "-" || createdRaw == "." || createdRaw.equals("null", true)) {
            return null
        }

        users.firstOrNull { it.username?.trim()?.equals(createdRaw, ignoreCase = true) == true }?.let { return it }
        users.firstOrNull { it.idkaryawan?.trim()?.equals(createdRaw, ignoreCase = true) == true }?.let { return it }

        users.firstOrNull { it.id.toString() == createdRaw }?.let { return it }
        users.firstOrNull { it.fullname?.trim()?.equals(createdRaw, ignoreCase = true) == true }?.let { return it }

        val normalizedCreated = createdRaw.replace(Regex("[^a-zA-Z0-9]"), "")
        if (normalizedCreated.isNotBlank()) {
            users.firstOrNull {
                val normalizedUsername = it.idkaryawan?.trim().orEmpty()
                    .replace(Regex("[^a-zA-Z0-9]"), "")
                normalizedUsername.isNotBlank() && normalizedUsername.equals(normalizedCreated, ignoreCase = true)
            }?.let { return it }
        }

        // Last resort: either name contains the other, case ignored. A short creator value can
        // therefore match the first user whose fullname contains it.
        val createdLower = createdRaw.lowercase(Locale.ROOT)
        users.firstOrNull {
            val fullname = it.fullname?.trim().orEmpty().lowercase(Locale.ROOT)
            fullname.isNotBlank() && (fullname.contains(createdLower) || createdLower.contains(fullname))
        }?.let { return it }

        return null
    }

    fun findUserByCreatedBy(users: List<UserDto>, item: HarvestingDto): UserDto? {
        // created_by is tried first, then the kerani code and kerani name. Only when none of them
        // finds a user is the kemandoran compared with gang codes.
        val candidates = listOfNotNull(item.created_by, item.kode_karyawan_kerani, item.nama_karyawan_kerani)
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "-" && it != "." && !it.equals("null", true) }

        for (candidate in candidates) {
            findUserByCreatedBy(users, candidate)?.let { return it }
        }

        val kemandoran = item.kemandoran?.trim().orEmpty()
        if (kemandoran.isBlank() || kemandoran == "-" || kemandoran == ".") return null
        return findUserByKemandoran(users, kemandoran)
    }

    fun findUserByKemandoran(users: List<UserDto>, kemandoran: String?): UserDto? {
        val kemandoranRaw = kemandoran?.trim().orEmpty()
        if (kemandoranRaw.isBlank() || kemandoranRaw == "-" || kemandoranRaw == ".") return null

        // An exact gang code match is preferred. Otherwise the first user whose gang code has the
        // same number is taken. Example: kemandoran "KMD-03" and gangcode "G3" both reduce to "3".
        users.firstOrNull { it.gangcode?.trim()?.equals(kemandoranRaw, ignoreCase = true) == true }?.let { return it }

        users.firstOrNull { user ->
            val gang = user.gangcode?.trim().orEmpty()
            if (gang.isBlank()) return@firstOrNull false
            val targetNum = extractTrailingDigitsOrNull(kemandoranRaw)
            val gangNum = extractTrailingDigitsOrNull(gang)
            targetNum != null && gangNum != null && targetNum == gangNum
        }?.let { return it }

        return null
    }

    fun matchesPanenScopeRow(
        item: HarvestingDto,
        tanggal: String,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        context: Context? = null,
        level: String? = null,
        cachedUsers: List<UserDto>? = null
    ): Boolean {
        // A 7-character date matches the month by prefix and a full date matches exactly; a blank
        // date skips the date test. The fcba, afdeling and kemandoran tests follow, each skipped
        // when its normalised value is blank.
        val tanggalRaw = tanggal.trim()
        if (tanggalRaw.isNotBlank()) {
            val dbDate = normalizeTanggalYmd(item.tanggal, "")
            val matchesDate = if (tanggalRaw.length == 7) {
                dbDate.startsWith(tanggalRaw)
            } else {
                dbDate.equals(tanggalRaw, ignoreCase = true)
            }
            if (!matchesDate) return false
        }
        val fcbaKey = normalizeOptionalAll(fcba)
        
        // MGR and KSI levels skip the afdeling filter
        val upperLevel = level?.trim()?.uppercase(Locale.ROOT)
        // For MGR and KSI the afdeling is cleared before normalising, so those levels see every
        // afdeling of the fcba.
        val isMgr = upperLevel == "MGR" || upperLevel == "KSI"
        val afdelingKey = normalizeOptionalAll(if (isMgr) "" else afdeling)
        
        // AST, MD1, MGR and KSI levels skip the kemandoran filter
        val isAst = upperLevel == "AST" || upperLevel == "MD1" || upperLevel == "MGR" || upperLevel == "KSI"

        // fcba must match exactly, case ignored. Afdeling values are compared after cleanAfd, so
        // "Afd 01" and "01" are equal.
        if (!fcbaKey.isNullOrBlank()) {
            val rowFcba = item.fcba?.trim().orEmpty()
            if (!rowFcba.equals(fcbaKey, ignoreCase = true)) return false
        }
        if (!afdelingKey.isNullOrBlank()) {
            val rowAfdeling = item.afdeling?.trim().orEmpty()
            if (cleanAfd(rowAfdeling) != cleanAfd(afdelingKey)) return false
        }
        val kemKey = normalizeOptionalAll(kemandoran)
        // The kemandoran test is skipped for AST, MD1, MGR and KSI and whenever the requested
        // kemandoran is blank or "all".
        if (!isAst && !kemKey.isNullOrBlank()) {
            val rowKem = item.kemandoran?.trim().orEmpty()
            // A row with no kemandoran is shown only while it still has to be uploaded. Once
            // synced, it is filtered out.
            if (rowKem.isBlank() || rowKem == "-") {
                // Rows without a kemandoran are kept only while they are local-pending.
                if (!isLocalPanenPending(item)) return false
            } else {
                val rowC = rowKem.equals(kemKey, ignoreCase = true)
                if (!rowC) {
                    // Fall back to comparing the trailing digits of both codes
                    val kEnum = extractTrailingDigitsOrNull(kemKey)
                    val rEnum = extractTrailingDigitsOrNull(rowKem)
                    val matchesNum = !kEnum.isNullOrBlank() && !rEnum.isNullOrBlank() && kEnum == rEnum
                    
                    // Example: scope "KMD-05" and row "5" match by number; scope "KMD-05" and row
                    // "KMD-06" do not.
                    if (!matchesNum) return false
                }
            }
        }
        return true
    }

    suspend fun updateLocalPanenImagePath(
        context: Context,
        nodokumen: String,
        path: String,
    ) {
        // Load, modify and save run under the mutex so two updates through this method cannot
        // overwrite each other's changes.
        mutex.withLock {
            // The file work runs on the IO dispatcher while the lock is held, so the private
            // overload below may read and write without locking.
            withContext(Dispatchers.IO) {
                updateLocalPanenImagePath(nodokumen, context, path)
            }
        }
    }

    /**
     * Both parts are trimmed and joined with a dash, for example "F1" and " 007" give "F1-007". A
     * blank fcba or card id gives null.
     */
    fun buildLocalPanenCardId(fcba: String?, cardId: String?): String? {
        if (fcba.isNullOrBlank()) return null
        return if (cardId.isNullOrBlank()) null else "${fcba.trim()}-${cardId.trim()}"
    }

    private suspend fun updateLocalPanenImagePath(
        nodokumen: String,
        context: Context,
        path: String,
    ) {
        // Only the first row whose normalised document matches is updated. A blank document, or no
        // match, leaves the file untouched.
        val target = PanenLocalStore.normalizeDoc(nodokumen)
        if (target.isBlank()) return
        val packet = PanenLocalStore.readPanenUnlocked(context)

        val all = packet.toMutableList()
        val i = all.indexOfFirst { PanenLocalStore.normalizeDoc(it.nodokumen) == target }
        if (i != -1) {
            all[i] = all[i].copy(local_image_path = path)
            writePanenUnlocked(
                context,
                all,
            )
        }
    }

    /**
     * Returns the document lowercased when present. Otherwise it returns the id as trimmed text;
     * "null" text counts as absent. reconcileAndSave compares this value with normalised
     * documents.
     */
    internal fun extractNodokumenOrIdInStore(row: Map<String, Any?>): String? {
        val doc = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])?.toString()
            ?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        if (doc != null) return doc.lowercase(Locale.ROOT)
        return row["id"]?.toString()?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * The first key that is present wins, even with a blank value, which then yields "" rather
     * than falling through to the next key.
     */
    private fun extractStatusUpperInStore(row: Map<String, Any?>): String? =
        (row.get("status") ?: row.get("status_panen") ?: row.get("status_panen_spb")
         ?: row.get("status_pengangkutan") ?: row.get("status_pengangkutan_spb"))?.toString()?.trim()?.uppercase()

    /**
     * The first present key wins. A blank, "-" or "null" value there gives null without trying the
     * later keys.
     */
    private fun extractNoPengangkutanInStore(row: Map<String, Any?>): String? =
        (row.get("nopengangkutan") ?: row.get("no_pengangkutan") ?: row.get("no_pengangkutan_spb")
         ?: row.get("nopengangkutan_spb") ?: row.get("no_spb") ?: row.get("nospb"))
            ?.toString()?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", true) && it != "-" }

    internal fun filterByScope(
        list: List<HarvestingDto>,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        level: String? = null,
        cachedUsers: List<UserDto>? = null
    ): List<HarvestingDto> {
        val f = normalizeOptionalAll(fcba)
        val isMGR_KSI = level?.trim()?.uppercase() in listOf("MGR", "KSI")
        val effectiveAfd = if (isMGR_KSI) "" else afdeling
        val a = normalizeOptionalAll(effectiveAfd)
        val k = normalizeOptionalAll(kemandoran)
        // With no fcba in scope, the list is returned unfiltered, even when afdeling or kemandoran
        // are set.
        if (f.isBlank()) return list

        val isAstLevel = level?.trim()?.uppercase() in listOf("AST", "MD1", "MGR", "KSI")

        return list.filter { dto ->
            val rF = dto.fcba?.trim().orEmpty()
            val rA = dto.afdeling?.trim().orEmpty()
            val rK = dto.kemandoran?.trim().orEmpty()

            val matchF = if (f.isBlank()) true else rF.equals(f, ignoreCase = true)
            val matchA = if (a.isBlank()) true else cleanAfd(rA) == cleanAfd(a)
            val matchK = when {
                isAstLevel -> true
                k.isBlank() -> true
                // Here a row without kemandoran is rejected whether or not it is pending, unlike
                // in matchesPanenScopeRow.
                rK.isBlank() -> false
                rK.equals(k, ignoreCase = true) -> true
                else -> {
                    val menuNum = extractTrailingDigitsOrNull(k)
                    val rowNum = extractTrailingDigitsOrNull(rK)
                    !menuNum.isNullOrBlank() && !rowNum.isNullOrBlank() && menuNum == rowNum
                }
            }

            matchF && matchA && matchK
        }
    }

    suspend fun performFullSync(
        context: Context,
        session: SessionStore,
        api: ApiService,
        dateStr: String,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        kemandoranRaw: String?,
        strictKemandoranOnly: Boolean,
        level: String? = null
    ): List<HarvestingDto> = withContext(Dispatchers.IO) {
        val isMgr = level?.trim()?.uppercase() in listOf("MGR", "KSI")
        val f = normalizeOptionalAll(fcba)
        val a = if (isMgr) "" else normalizeOptionalAll(afdeling)
        // An empty or "all" kemandoran falls back to the raw kemandoran value. The rows returned
        // by syncAndReloadScope are filtered once more with the same scope.
        val k = normalizeOptionalAll(kemandoran).ifBlank { normalizeOptionalAll(kemandoranRaw) }
        val rows = syncAndReloadScope(level, f, a, k, kemandoranRaw, context, session, api, dateStr)
        filterByScope(rows, f, a, k, level)
    }

    internal fun matchesManualScope(
        rF: String?,
        rA: String?,
        rK: String?,
        f: String,
        a: String,
        k: String,
        level: String? = null,
        createdBy: String? = null,
        cachedUsers: List<UserDto>? = null
    ): Boolean {
        // Two kemandoran codes are equal when they match ignoring case or share a trailing number.
        // A blank on either side never matches.
        fun sameKemandoran(left: String?, right: String?): Boolean {
            val l = left?.trim().orEmpty()
            val r = right?.trim().orEmpty()
            if (l.isBlank() || r.isBlank()) return false
            if (l.equals(r, ignoreCase = true)) return true

            val leftDigits = extractTrailingDigitsOrNull(l)
            val rightDigits = extractTrailingDigitsOrNull(r)
            return !leftDigits.isNullOrBlank() &&
                !rightDigits.isNullOrBlank() &&
                leftDigits == rightDigits
        }

        val isAstLevel = level?.trim()?.uppercase() in listOf("AST", "MD1", "MGR", "KSI")
        val isMgr = level?.trim()?.uppercase() in listOf("MGR", "KSI")
        val effectiveAfd = if (isMgr) "" else a

        // A row with no fcba passes the fcba test. A row with no afdeling fails once an afdeling
        // is in scope.
        if (!f.isBlank() && !rF.isNullOrBlank() && !rF.equals(f, true)) {
            return false
        }
        if (!effectiveAfd.isBlank()) {
            if (rA.isNullOrBlank()) return false
            val cleanRA = cleanAfd(rA)
            val cleanA = cleanAfd(effectiveAfd)
            if (cleanRA != cleanA) return false
        }
        // AST, MD1, MGR and KSI levels, or a blank kemandoran, accept the row without any
        // kemandoran check.
        if (isAstLevel || k.isBlank()) return true

        if (sameKemandoran(rK, k)) return true

        // Fallback: cek via created_by -> user.gangcode.
        val creator = cachedUsers?.let { findUserByCreatedBy(it, createdBy) }
        return sameKemandoran(creator?.gangcode, k)
    }

    /**
     * True when the row has an employee code, a name, a TPH, a field code or a positive output. A
     * row with none of them is not turned into a record.
     */
    private fun hasMeaningfulReportPanenData(row: Map<String, Any?>): Boolean {
        val nik = (row.get("kode_karyawan") ?: row.get("nik") ?: row.get("NIK") ?: row.get("fccode") ?: row.get("FCCODE"))
            ?.toString()
            ?.trim()
            .orEmpty()

        val nama = (row.get("nama_karyawan") ?: row.get("nama") ?: row.get("fcname") ?: row.get("FCNAME") ?: row.get("name") ?: row.get("NAME"))
            ?.toString()
            ?.trim()
            .orEmpty()

        val tph = (row.get("tph") ?: row.get("notph"))
            ?.toString()
            ?.trim()
            .orEmpty()

        val field = (row.get("fieldcode") ?: row.get("blok"))
            ?.toString()
            ?.trim()
            .orEmpty()

        val output =
            (row.get("output") ?: row.get("janjang") ?: row.get("JJG"))
                ?.toString()
                ?.trim()
                ?.toDoubleOrNull()
                ?: 0.0

        // Anggap rekap masih kosong jika tidak ada identitas karyawan/TPH/blok/output.
        return nik.isNotBlank() ||
                nama.isNotBlank() ||
                tph.isNotBlank() ||
                field.isNotBlank() ||
                output > 0.0
    }


    // Gabungkan data lokal dengan data remote dan baris report; hasil ditambahkan ke allLocal
    private suspend fun reconcileAndMergeInternal(
        context: Context,
        allLocal: MutableList<HarvestingDto>,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kemandoran: String,
        remoteList: List<HarvestingDto>,
        reportRows: List<Map<String, Any?>>,
        level: String?,
        cachedUsers: List<UserDto>,
        isRemoteFetched: Boolean
    ): List<HarvestingDto> {
        // Kandidat hanya dipakai jika key terisi dan tepat satu data yang cocok
        fun <T> uniqueCandidate(map: Map<String, List<T>>, key: String): T? {
            // Returns the entry only when exactly one item has the key. Two remote rows sharing a
            // document therefore give no match, rather than merging into whichever comes first.
            if (key.isBlank()) return null
            return map[key]?.takeIf { it.size == 1 }?.first()
        }

        // The merge has three passes: stored rows updated from their remote and report matches,
        // unmatched remote rows appended, then unmatched report rows appended. distinctBy at the
        // end keeps the first row per stable key. Stored rows come first, so they win over
        // appended copies with the same key.
        val dateTrim = dateStr.trim()
        // Indeks remote berdasarkan ID agar rekonsiliasi AKURAT (bukan tergantung urutan),
        // dan simpan daftar remote per PER-NIK agar fallback hanya terjadi saat unik.
        val remoteById = remoteList
            .filter { (it.id ?: 0L) > 0L }
            .associateBy { "id:${it.id}" }
        val remotePerNik = remoteList
            .mapNotNull { dto -> panenDocNikKey(dto).takeIf { it.isNotBlank() }?.let { it to dto } }
            .groupBy({ it.first }, { it.second })
        val remotePerDoc = remoteList
            .mapNotNull { dto -> panenDocKey(dto).takeIf { it.isNotBlank() }?.let { it to dto } }
            .groupBy({ it.first }, { it.second })
            
        // Kelompokkan baris Report berdasarkan ID, Doc Key, dan Doc Key + NIK
        val reportRowsById = reportRows
            .mapNotNull { row -> reportRowStableKey(row).takeIf { it.startsWith("id:") }?.let { it to row } }
            .toMap()
            
        // toMap keeps the last report row per id. The document groupings keep every row so that
        // uniqueCandidate can refuse ambiguous ones.
        val reportRowsPerDocNik = reportRows
            .mapNotNull { row -> reportRowDocNikKey(row).takeIf { it.isNotBlank() }?.let { it to row } }
            .groupBy({ it.first }, { it.second })
            
        val reportRowsPerDoc = reportRows
            .mapNotNull { row -> reportRowDocKey(row).takeIf { it.isNotBlank() }?.let { it to row } }
            .groupBy({ it.first }, { it.second })

        val matchedReportKeys = mutableSetOf<String>()
        val matchedRemoteKeys = mutableSetOf<String>()

        // 1. Iterasi data LOKAL dan cek apakah sudah ada di Report atau Remote (Upload success)
        for (i in allLocal.indices) {
            val local = allLocal[i]
            val docKey = panenDocKey(local)
            val docNikKey = panenDocNikKey(local)
            val localIdKey = local.id?.takeIf { it > 0L }?.let { "id:$it" }.orEmpty()
            
            // A. Apakah data ini sudah ter-upload? Cari match UNIK.
            val remoteMatch = when {
                // A stored row with a server id is matched by that id alone. Only rows without an
                // id fall back to document plus employee code, then document.
                localIdKey.isNotBlank() -> remoteById[localIdKey]
                else -> uniqueCandidate(remotePerNik, docNikKey)
                    ?: uniqueCandidate(remotePerDoc, docKey)
            }

            var merged = local
            if (remoteMatch != null) {
                merged = mergeUploadedPanen(merged, remoteMatch)
                matchedRemoteKeys.add(panenStableKey(remoteMatch))
            }

            // B. Jika sudah ada di Report terlebih dahulu, cari match UNIK juga.
            val reportMatch = when {
                localIdKey.isNotBlank() -> reportRowsById[localIdKey]
                else -> uniqueCandidate(reportRowsPerDocNik, docNikKey)
                    ?: uniqueCandidate(reportRowsPerDoc, docKey)
            }
                
            if (reportMatch != null) {
                val status  = extractStatusUpperInStore(reportMatch)
                val noPengangkutan = extractNoPengangkutanInStore(reportMatch)
                val rNik = (reportMatch["kode_karyawan"] ?: reportMatch["nik"] ?: reportMatch["NIK"]
                    ?: reportMatch["fccode"] ?: reportMatch["FCCODE"])?.toString()
                val rNama = (reportMatch["nama_karyawan"] ?: reportMatch["nama"] ?: reportMatch["fcname"]
                    ?: reportMatch["FCNAME"] ?: reportMatch["name"] ?: reportMatch["NAME"])?.toString()
                val rOutput = (reportMatch["output"] ?: reportMatch["janjang"] ?: reportMatch["JJG"])?.toString()
                // Report values only fill an empty employee code, a placeholder name or a missing
                // or "0" output. The report status and transport number always replace the stored
                // ones.
                merged = merged.copy(
                    // Fallback data dari sync jika data lokal hilang/kosong
                    kode_karyawan = if (merged.kode_karyawan.isNullOrBlank()) rNik else merged.kode_karyawan,
                    nama_karyawan = merged.nama_karyawan.takeIf { !it.isNullOrBlank() && it != "-" && it != "." } ?: rNama,
                    output = if (merged.output.isNullOrBlank() || merged.output == "0") rOutput ?: merged.output else merged.output,
                    status_upper = status,
                    no_pengangkutan = noPengangkutan
                )
                matchedReportKeys.add(reportRowStableKey(reportMatch))
            }

            // When the server was queried, a synced in-scope row that neither the server nor the
            // report knows is set back to Draft, so the next upload sends it again.
            if (isRemoteFetched && remoteMatch == null && reportMatch == null) {
                if (!isLocalPanenPending(local)) {
                    val inScope = matchesPanenScopeRow(local, dateTrim, fcba, afdeling, kemandoran, context, level, cachedUsers)
                    if (inScope) {
                        merged = merged.copy(status_harvesting = "Draft")
                    }
                }
            }

            // Name enrichment runs only for rows that changed, which keeps unchanged rows
            // identical to what was read.
            if (merged != local) {
                allLocal[i] = enrichHarvestingName(context, merged)
            }
        }

        // 2. Iterasi data REMOTE yang BELUM ada di lokal
        remoteList.forEach { remote ->
            val key = panenStableKey(remote)
            // Remote rows already merged into a stored row are skipped. So are later remote rows
            // with a key already added, which avoids duplicates within one fetch.
            if (key in matchedRemoteKeys) return@forEach
            
            val remoteDocKey = panenDocKey(remote)
            val remoteIdKey = remote.id?.takeIf { it > 0L }?.let { "id:$it" }.orEmpty()
            var processedRemote = enrichHarvestingName(context, remote)
            
            // Cek apakah juga ada di Report
            val reportMatch = when {
                remoteIdKey.isNotBlank() -> reportRowsById[remoteIdKey]
                else -> uniqueCandidate(reportRowsPerDocNik, panenDocNikKey(remote))
                    ?: uniqueCandidate(reportRowsPerDoc, remoteDocKey)
            }
            if (reportMatch != null) {
                val status = extractStatusUpperInStore(reportMatch)
                val noPengangkutan = extractNoPengangkutanInStore(reportMatch)
                val rNik = (reportMatch["kode_karyawan"] ?: reportMatch["nik"] ?: reportMatch["NIK"]
                    ?: reportMatch["fccode"] ?: reportMatch["FCCODE"])?.toString()
                val rNama = (reportMatch["nama_karyawan"] ?: reportMatch["nama"] ?: reportMatch["fcname"]
                    ?: reportMatch["FCNAME"] ?: reportMatch["name"] ?: reportMatch["NAME"])?.toString()
                val rOutput = (reportMatch["output"] ?: reportMatch["janjang"] ?: reportMatch["JJG"])?.toString()
                processedRemote = processedRemote.copy(
                    // Fallback data dari sync jika data lokal hilang/kosong
                    kode_karyawan = if (processedRemote.kode_karyawan.isNullOrBlank()) rNik else processedRemote.kode_karyawan,
                    nama_karyawan = processedRemote.nama_karyawan.takeIf { !it.isNullOrBlank() && it != "-" && it != "." } ?: rNama,
                    output = if (processedRemote.output.isNullOrBlank() || processedRemote.output == "0") rOutput ?: processedRemote.output else processedRemote.output,
                    status_upper = status,
                    no_pengangkutan = noPengangkutan
                )
                matchedReportKeys.add(reportRowStableKey(reportMatch))
            }

            // Status remote dipertahankan kecuali kosong atau Draft; selain itu menjadi Synced
            val finalStatus = processedRemote.status_harvesting
                ?.takeIf { it.isNotBlank() && !it.equals("Draft", true) }
                ?: "Synced"
                
            // The remote status is kept unless it is blank or Draft, in which case it becomes
            // "Synced", so rows from the server are never taken as pending.
            processedRemote = processedRemote.copy(status_harvesting = finalStatus)
            // Rows that lack a date, fcba, afdeling or kemandoran take them from the requested
            // scope before being stored.
            allLocal.add(withPanenScopeDefaults(processedRemote, dateTrim, fcba, afdeling, kemandoran))
            matchedRemoteKeys.add(key)
        }

        // 3. Tambahkan baris Report yang belum cocok dengan data lokal maupun remote
        reportRows.forEach { row ->
            val rowStableKey = reportRowStableKey(row)
            // Report rows without an id or document are dropped, as are rows already matched,
            // whether under a report key or a remote key.
            if (rowStableKey.isBlank()) return@forEach
            val alreadyMatched = rowStableKey in matchedReportKeys || rowStableKey in matchedRemoteKeys
            if (alreadyMatched) return@forEach
            if (!hasMeaningfulReportPanenData(row)) {
                // An empty row is marked as handled so that a later row with the same key is not
                // considered either.
                matchedReportKeys.add(rowStableKey)
                return@forEach
            }
            // Fields are read under several alternative column names, first present name wins.
            // Missing counts default to "0" and alasbrondol to "N", and the row is stored as
            // Synced.
            val newDto = HarvestingDto(
                id = row["id"]?.toString()?.toLongOrNull(),
                nodokumen = (row["nodokumen"] ?: row["no_dokumen"] ?: row["nodok"])?.toString(),
                tanggal = (row["tanggal"] ?: row["tgl"])?.toString(),
                kode_karyawan = (row["kode_karyawan"] ?: row["nik"] ?: row["NIK"]
                    ?: row["fccode"] ?: row["FCCODE"])?.toString(),
                nama_karyawan = (row["nama_karyawan"] ?: row["nama"] ?: row["fcname"]
                    ?: row["FCNAME"] ?: row["name"] ?: row["NAME"])?.toString(),
                fcba = (row["fcba"] ?: row["estate"])?.toString(),
                afdeling = (row["afdeling"] ?: row["section"] ?: row["afd"])?.toString(),
                tph = (row["tph"] ?: row["notph"])?.toString(),
                fieldcode = (row["fieldcode"] ?: row["blok"])?.toString(),
                output = (row["output"] ?: row["janjang"] ?: row["JJG"] ?: "0").toString(),
                brondol = (row["brondol"] ?: row["brodolan"] ?: "0").toString(),
                status_harvesting = "Synced",
                mentah = (row["mentah"] ?: row["mth"] ?: "0").toString(),
                overripe = (row["overripe"] ?: row["orp"] ?: "0").toString(),
                busuk = (row["busuk"] ?: row["e1"] ?: "0").toString(),
                busuk2 = (row["busuk2"] ?: row["e2"] ?: "0").toString(),
                buahkecil = (row["buahkecil"] ?: row["ab1"] ?: "0").toString(),
                parteno = (row["parteno"] ?: row["ab2"] ?: "0").toString(),
                parteno50plus = (row["parteno50plus"] ?: row["p50"] ?: row["parteno_50_plus"] ?: "0").toString(),
                tangkaipanjang = (row["tangkaipanjang"] ?: row["tpj"] ?: "0").toString(),
                alasbrondol = (row["alasbrondol"] ?: row["als"] ?: "N").toString(),
                location = (row["location"] ?: row["loc"])?.toString(),
                status_upper = extractStatusUpperInStore(row),
                no_pengangkutan = extractNoPengangkutanInStore(row),
                kemandoran = (row["kemandoran"] ?: row["kode_kemandoran"])?.toString(),
                created_by = (row["created_by"] ?: row["createdby"] ?: row["createdBy"])?.toString()
            )
            val enriched = enrichHarvestingName(context, newDto)
            allLocal.add(withPanenScopeDefaults(enriched, dateTrim, fcba, afdeling, kemandoran))
            matchedReportKeys.add(rowStableKey)
        }

        // Kembalikan List unik berdasarkan stable key
        return allLocal.distinctBy { panenStableKey(it) }
    }

    /**
     * Returns a yyyy-MM-dd string, or fallbackYmd when the value is blank or unparsable.
     */
    fun normalizeTanggalYmd(raw: String?, fallbackYmd: String): String {
        val v = raw?.trim().orEmpty()
        if (v.isBlank()) return fallbackYmd
        val ymdRegex = """^\d{4}-\d{2}-\d{2}""".toRegex()
        // Any value starting with a yyyy-MM-dd pattern returns that prefix as it is. A timestamp
        // therefore keeps its own calendar day, without time-zone conversion.
        ymdRegex.find(v)?.let { return it.value }

        val hasTimezone = v.contains("T") && (
                v.endsWith("Z") ||
                        v.substringAfter("T").contains("+") ||
                        v.substringAfter("T").contains("-")
                )

        // Patterns ending in a literal 'Z' are parsed as UTC, and the result is formatted in the
        // device's default zone.
        if (hasTimezone) {
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
            )


            for (pattern in formats) {
                val parsed = runCatching {
                    SimpleDateFormat(pattern, Locale.US).apply {
                        if (pattern.endsWith("'Z'")) {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }
                    }.parse(v)
                }.getOrNull()

                if (parsed != null) {
                    return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                        timeZone = TimeZone.getDefault()
                    }.format(parsed)
                }
            }
        }

        // Day-first dates are accepted with dashes or slashes, so a dd/MM/yyyy value is rewritten
        // as yyyy-MM-dd.
        val candidates = listOf(
            "dd-MM-yyyy",
            "dd/MM/yyyy"
        )

        for (pattern in candidates) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.forLanguageTag("id-ID")).parse(v)
            }.getOrNull()

            if (parsed != null) {
                return SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("id-ID"))
                    .format(parsed)
            }
        }

        return fallbackYmd
    }

    // A synced entry without employee id, name or positive output is treated as a placeholder.
    internal fun isIncompleteSyncedPanenPlaceholder(item: HarvestingDto): Boolean {
        // Pending rows are never reported as placeholders. The others qualify only when all three
        // of employee code, name and positive output are missing.
        if (isLocalPanenPending(item)) return false
        val nik = item.kode_karyawan?.trim().orEmpty()
        val nama = item.nama_karyawan?.trim().orEmpty()
        val output = item.output?.trim().orEmpty()
        val hasNik = nik.isNotBlank() && !nik.equals("null", true) && nik != "-"
        val hasNama = nama.isNotBlank() && !nama.equals("null", true) && nama != "-" && nama != "."
        val hasOutput = (output.toDoubleOrNull() ?: 0.0) > 0.0
        return !hasNik && !hasNama && !hasOutput
    }

    internal suspend fun syncAndReloadScope(
        level: String?,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        kemandoranRaw: String?,
        context: Context,
        session: SessionStore,
        api: ApiService,
        date: String
    ): List<HarvestingDto> {
        val lvl = level?.trim()?.uppercase(java.util.Locale.ROOT)
        // Level codes are compared uppercased. ADM changes how report combinations are built
        // below. KRP and MDP do too, but only when no local rows exist in scope.
        val isAdm = lvl == "ADM"
        val scopeFcba = PanenLocalStore.normalizeOptionalAll(fcba)
        val scopeAfdeling = PanenLocalStore.normalizeOptionalAll(afdeling)
        val scopeKemandoran = PanenLocalStore.normalizeOptionalAll(kemandoran)
        val scopeKemandoranRaw = PanenLocalStore.normalizeOptionalAll(kemandoranRaw)

        // Push pending local rows before pulling from the server.
        PanenLocalStore.syncPendingLocalPanen(context, session, api)

        // Local rows in scope, taken before any network call.
        val allLocalBefore = PanenLocalStore.loadLocalPanenForScope(context, date, scopeFcba, scopeAfdeling, scopeKemandoran, level)
        // An empty local scope means the report combinations come from server rows only, for KRP
        // and MDP.
        val forceFullPull = allLocalBefore.isEmpty()
        val isKrp = lvl == "KRP"
        val isMdp = lvl == "MDP"
        val rawAfd = PanenLocalStore.normalizeOptionalAll(scopeAfdeling)
        val normalizedKemandoran = PanenLocalStore.normalizeOptionalAll(scopeKemandoran)
        val normalizedKemandoranRaw = PanenLocalStore.normalizeOptionalAll(scopeKemandoranRaw)

        // Example: "Afdeling 01" yields the variants "Afdeling 01" and "01", so both spellings are
        // queried. A value that is already "01" yields one variant.
        val cleanAfd = PanenLocalStore.cleanAfdForApi(rawAfd)
        val isMgr = lvl in listOf("MGR", "KSI")
        // Afdeling variants: the scope value and its API-cleaned form; a single empty one when no afdeling is chosen.
        val afdVariants = if (rawAfd.isBlank()) listOf("")
                          else if (isMgr) listOf(rawAfd, cleanAfd).distinct().filter { it.isNotBlank() }
                          else listOf(rawAfd, cleanAfd).distinct().filter { it.isNotBlank() }

        val isAst = lvl in listOf("AST", "MD1", "MGR", "KSI")
        // AST-like levels send no kemandoran parameter. For KRT and MDP both values are blanked,
        // so the two maps collapse into one empty map. Other levels query each distinct non-blank
        // kemandoran.
        val kemandoranVariants = if (isAst) {
            listOf(emptyMap())
        } else {
            val resolvedKemandoran = if (lvl == "KRT" || lvl == "MDP") "" else normalizedKemandoran
            val resolvedKemandoranRaw = if (lvl == "KRT" || lvl == "MDP") "" else normalizedKemandoranRaw

            listOf(mapOf("kemandoran" to resolvedKemandoran), mapOf("kemandoran" to resolvedKemandoranRaw))
                .map { it.filterValues { v -> v.isNotBlank() } }
                .distinctBy { it["kemandoran"].orEmpty().lowercase(java.util.Locale.ROOT) }
        }
        val dates = mutableListOf<String>()
        // A "yyyy-MM" value expands to every day of that month, up to today for the current month.
        if (date.length == 7) {
            // A malformed year becomes 0 and a malformed month becomes January.
            val targetYear = date.split("-")[0].toIntOrNull() ?: 0
            val targetMonth = (date.split("-")[1].toIntOrNull() ?: 1) - 1
            val now = java.util.Calendar.getInstance()
            val currentYear = now.get(java.util.Calendar.YEAR)
            val currentMonth = now.get(java.util.Calendar.MONTH)
            val currentDay = now.get(java.util.Calendar.DAY_OF_MONTH)

            // Setting the day to 1 before the month keeps a day that the target month lacks from
            // rolling the calendar into the next month before getActualMaximum runs.
            val tempCal = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.DAY_OF_MONTH, 1)
                set(java.util.Calendar.YEAR, targetYear)
                set(java.util.Calendar.MONTH, targetMonth)
            }
            val daysInMonth = tempCal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)

            // For the current month only days up to today are queried. Example: the 9th of this
            // month gives dates with suffixes -01 to -09, while a past 30-day month gives 30
            // dates.
            val limitDay = if (targetYear == currentYear && targetMonth == currentMonth) currentDay else daysInMonth

            for (d in 1..limitDay) {
                dates.add("$date-${String.format(java.util.Locale.US, "%02d", d)}")
            }
        } else {
            dates.add(date)
        }

        // One query per date, afdeling variant and kemandoran variant. Example: 30 days with two
        // afdeling and two kemandoran variants give 120 queries, each paged. Blank values are
        // removed later in fetchAllPanenPages.
        val queryCombos = mutableListOf<Map<String, String>>()
        for (d in dates) {
            val baseParams = mutableMapOf<String, String>()
            baseParams["tanggal"] = d
            if (scopeFcba.isNotBlank()) {
                baseParams["fcba"] = scopeFcba
            }

            for (afdVar in afdVariants) {
                for (kvMap in kemandoranVariants) {
                    val params = baseParams.toMutableMap()
                    params["section"] = afdVar
                    params["afdeling"] = afdVar
                    params.putAll(kvMap)
                    queryCombos.add(params)
                }
            }
        }

        // Both lists are filled only after awaitAll returns, so the jobs running in parallel never
        // add to them concurrently.
        val remoteList = mutableListOf<HarvestingDto>()
        val reportRowsAll = mutableListOf<Map<String, Any>>()

        // At most 4 requests run at the same time.
        val semaphore = kotlinx.coroutines.sync.Semaphore(4)

        // Pre-load users cache for use in filterByScope
        val cachedUsers = PanenLocalStore.loadCachedUsers(context)

        // If any query returns no rows and an error, the exception cancels the remaining jobs of
        // this coroutineScope and leaves syncAndReloadScope, so nothing is reconciled or saved. A
        // query that returned some rows before failing keeps those rows silently.
        suspend fun fetchRemoteList() {
            coroutineScope {
                val panenJobs = queryCombos.map { qp ->
                    async {
                        semaphore.withPermit {
                            val page = fetchAllPanenPages(api, qp)
                            if (page.rows.isEmpty() && page.lastError.isNotEmpty()) {
                                throw Exception(page.lastError)
                            }
                            page.rows
                        }
                    }
                }
                panenJobs.awaitAll().forEach { remoteList.addAll(it) }
            }
        }

        // Report requests share the same four permits as the panen requests.
        suspend fun fetchReportRowsForCombos(combos: List<Map<String, String>>) {
            coroutineScope {
                val reportJobs = combos.map { combo ->
                    async {
                        semaphore.withPermit {
                            with(loadReportTask(combo, api)) { this }
                        }
                    }
                }
                reportJobs.awaitAll().forEach { list -> reportRowsAll.addAll(list) }
            }
        }

        suspend fun reconcileAndSave(
            remotes: List<HarvestingDto>,
            reports: List<Map<String, Any>>,
            isRemoteFetched: Boolean
        ) {
            // Server rows are narrowed to the scope before merging, using the same fcba-first rule
            // as filterByScope.
            val scopedRemote = PanenLocalStore.filterByScope(remotes, scopeFcba, scopeAfdeling, scopeKemandoran, level, cachedUsers)
            val remoteDocs = remotes.map { PanenLocalStore.normalizeDoc(it.nodokumen) }.filter { it.isNotBlank() }.toSet()
            val localDocs = allLocalBefore.map { PanenLocalStore.normalizeDoc(it.nodokumen) }.filter { it.isNotBlank() }.toSet()
            val allTargetDocs = remoteDocs + localDocs

            // A report row is kept when its document is known; otherwise it has to match the manual scope.
            val scopedReport = reports.filter { row ->
                val doc = PanenLocalStore.extractNodokumenOrIdInStore(row)?.lowercase(java.util.Locale.ROOT) ?: ""
                if (doc.isNotBlank() && allTargetDocs.contains(doc)) {
                    true
                } else {
                    val rowFcba = (row["fcba"] ?: row["estate"])?.toString()
                    val rowAfdeling = (row["afdeling"] ?: row["section"] ?: row["afd"])?.toString()
                    val rowKemandoran = (row["kemandoran"] ?: row["kode_kemandoran"])?.toString()
                    val rowCreator = (row["created_by"] ?: row["createdby"] ?: row["createdBy"]
                        ?: row["kode_karyawan_kerani"] ?: row["nik_kerani"] ?: row["nik_mandor"]
                        ?: row["nama_karyawan_kerani"] ?: row["nama_kerani"] ?: row["kerani"])?.toString()
                    PanenLocalStore.matchesManualScope(
                        rowFcba, rowAfdeling, rowKemandoran, scopeFcba, scopeAfdeling,
                        scopeKemandoran, level, rowCreator, cachedUsers
                    )
                }
            }
            // Duplicates are removed by stable key before the merge, so the uniqueness checks in
            // reconcileAndMergeInternal do not see the same row twice.
            val distinctRemote = scopedRemote.distinctBy { PanenLocalStore.panenStableKey(it) }
            val distinctReport = scopedReport.distinctBy { PanenLocalStore.reportRowStableKey(it) }

            var hasResetToDraft = false
            // The read, merge and write happen under one lock, so no other locked write can land
            // between them.
            PanenLocalStore.mutex.withLock {
                val localList = PanenLocalStore.readPanenUnlocked(context).toMutableList()
                val pendingBefore = localList.count { PanenLocalStore.isLocalPanenPending(it) }
                val merged = PanenLocalStore.reconcileAndMergeInternal(
                    context, localList, date, scopeFcba, scopeAfdeling, scopeKemandoran,
                    distinctRemote, distinctReport, level, cachedUsers, isRemoteFetched
                )
                val pendingAfter = merged.count { PanenLocalStore.isLocalPanenPending(it) }
                // A rise in pending rows means some synced rows were set back to Draft during the
                // merge.
                if (pendingAfter > pendingBefore) {
                    hasResetToDraft = true
                }
                PanenLocalStore.writePanenUnlocked(context, merged)
            }
            // Rows that went back to pending during the merge are pushed again.
            if (hasResetToDraft) {
                // This runs after the lock is released, because syncPendingLocalPanen takes the
                // same non-reentrant mutex.
                PanenLocalStore.syncPendingLocalPanen(context, session, api)
            }
        }

        // Report combinations depend on the server rows, so the panen fetch has to finish first.
        fetchRemoteList()

        // Report combos come from the server rows only for ADM, and for KRP/MDP with no local rows in scope;
        // otherwise local rows are added as well.
        val completenessSourceList = if (!isAdm && !((isKrp || isMdp) && forceFullPull)) {
            remoteList + allLocalBefore
        } else {
            remoteList
        }

        // One report request per unique (date, fcba, section) combination.
        val uniqueCombos = completenessSourceList.map { 
            // Distinct maps give one report request per date, fcba and afdeling. Rows without a
            // parsable date contribute an empty tanggal.
            val d = PanenLocalStore.normalizeTanggalYmd(it.tanggal, "")
            val f = it.fcba?.trim() ?: ""
            val s = it.afdeling?.trim() ?: ""
            mapOf("tanggal" to d, "fcba" to f, "section" to s, "afdeling" to s)
        }.distinct()

        if (uniqueCombos.isNotEmpty()) {
            fetchReportRowsForCombos(uniqueCombos)
        }
        // isRemoteFetched is true here, so unmatched synced rows in scope may be set back to
        // Draft.
        reconcileAndSave(remoteList, reportRowsAll, true)

        // The scope is reread from the file rather than taken from the merged list, so the caller
        // sees exactly what was saved.
        return PanenLocalStore.loadLocalPanenForScope(context, date, scopeFcba, scopeAfdeling, scopeKemandoran, level)
    }

    /** Rows of every page of getPanens for one query, and the last error text ("" when none). */
    private class PanenPages(val rows: List<HarvestingDto>, val lastError: String)

    /**
     * Requests pages of 100 until a page returns fewer. Example: 250 rows take pages 1, 2 and 3;
     * exactly 200 rows need a third, empty page. On a failed call, rows already fetched are kept,
     * and the error becomes the exception message or "HTTP" with the status code.
     */
    private suspend fun fetchAllPanenPages(api: ApiService, params: Map<String, String>): PanenPages {
        val rows = mutableListOf<HarvestingDto>()
        var lastError = ""
        var page = 1
        while (true) {
            // Blank parameters are removed so the server is not given empty filters.
            val query = params.filterValues { it.isNotBlank() } + mapOf("page" to "$page", "per_page" to "100")
            val res = runCatching { api.getPanens(query) }
            val body = res.getOrNull()?.takeIf { it.isSuccessful }?.body()
            if (body == null) {
                lastError = res.exceptionOrNull()?.message ?: "HTTP ${res.getOrNull()?.code()}"
                break
            }
            rows += body.data.orEmpty()
            // An empty or null data list also ends the loop.
            if (body.data.orEmpty().size < 100) break
            page++
        }
        return PanenPages(rows, lastError)
    }

    // The caller already holds a permit of the shared semaphore, so the report call gets its own.
    private suspend fun loadReportTask(combo: Map<String, String>, api: ApiService): List<Map<String, Any>> =
        fetchHasilPanenReport(Semaphore(1), combo, api)

    suspend fun syncPendingLocalPanen(
        context: Context,
        session: SessionStore,
        api: ApiService,
    ) {
        android.util.Log.d("PanenSync", "syncPendingLocalPanen: Triggered")
        // The whole upload runs under the store mutex. Other locked reads and writes wait until it
        // finishes, and nothing it calls may take the mutex again.
        PanenLocalStore.mutex.withLock {
            val levelRaw = session.levelFlow.first()
            val levelUp = levelRaw?.trim()?.uppercase(Locale.ROOT)
            android.util.Log.d("PanenSync", "syncPendingLocalPanen: level=$levelUp")
            // Levels for which isUploadSyncExcludedLevel is true upload nothing. The early return
            // also releases the lock.
            if (isUploadSyncExcludedLevel(levelRaw)) {
                android.util.Log.d("PanenSync", "syncPendingLocalPanen: Returning early due to level restriction ($levelUp)")
                return@syncPendingLocalPanen
            }
            val gangcode = session.gangcodeFlow.first()
            // When buildKemandoranForApi gives a blank result, the trimmed gang code from the
            // session is used.
            val kemandoran = buildKemandoranForApi(levelRaw, gangcode).ifBlank { gangcode?.trim().orEmpty() }
            val fcba = session.fcbaFlow.first()?.trim().orEmpty()
            val afdeling = session.afdelingFlow.first()?.trim().orEmpty()
            val idkaryawan = session.idkaryawanFlow.first()?.trim().orEmpty()

            android.util.Log.d(
                "PanenSync",
                "syncPendingLocalPanen: session properties -> gangcode=$gangcode, fcba=$fcba, afdeling=$afdeling, idkaryawan=$idkaryawan",
            )

            val rows = PanenLocalStore.readPanenUnlocked(context).toMutableList()
            // Indexes into rows are collected so the upload jobs can update rows in place in the
            // shared list.
            val pendingIdx = rows.indices.filter { PanenLocalStore.isLocalPanenPending(rows[it]) }
            android.util.Log.d("PanenSync", "syncPendingLocalPanen: Found ${pendingIdx.size} pending items")
            if (pendingIdx.isEmpty()) {
                android.util.Log.d("PanenSync", "syncPendingLocalPanen: No pending items to upload")
                return@syncPendingLocalPanen
            }

            // Set by the upload workers when any row was updated
            val changed = Ref.BooleanRef()
            // At most four pending rows are uploaded at the same time.
            val semaphore = Semaphore(4)
            coroutineScope {
                syncPendingPanenBlock(
                    pendingIndices = pendingIdx,
                    semaphore = semaphore,
                    all = rows,
                    idkaryawanSession = idkaryawan,
                    afdelingSession = afdeling,
                    fcbaSession = fcba,
                    kemandoran = kemandoran,
                    context = context,
                    changed = changed,
                    api = api
                )
            }

            // The list is written once after all uploads finish, and only if a job set the flag.
            if (changed.element) {
                android.util.Log.d("PanenSync", "syncPendingLocalPanen: Writing updated list to database")
                PanenLocalStore.writePanenUnlocked(context, rows)
            } else {
                android.util.Log.d("PanenSync", "syncPendingLocalPanen: No changes written to database")
            }
        }
    }

    suspend fun syncServerPanenCardId(
        context: Context,
        api: ApiService,
        item: HarvestingDto
    ): HarvestingDto? = withContext(Dispatchers.IO) {
        // Only rows that already exist on the server have a positive id
        val serverId = item.id?.takeIf { it > 0L } ?: return@withContext null
        // Pending rows, rows without a server id and rows without a card id are left alone, and
        // null is returned.
        if (isLocalPanenPending(item)) return@withContext null
        val cardId = item.card_id?.trim().orEmpty()
        if (cardId.isBlank()) return@withContext null

        val response = runCatching {
            api.updatePanen(serverId, mapOf("card_id" to cardId))
        }.onFailure { error ->
            Log.e(
                "PanenSync",
                "syncServerPanenCardId: gagal update card_id untuk panen id=$serverId doc=${item.nodokumen}",
                error
            )
        }.getOrNull() ?: return@withContext null

        // A call that fails or an unsuccessful response returns null and leaves the local file
        // unchanged.
        if (!response.success || response.data == null) {
            Log.w(
                "PanenSync",
                "syncServerPanenCardId: response tidak sukses untuk panen id=$serverId doc=${item.nodokumen}"
            )
            return@withContext null
        }
        val remote: HarvestingDto = response.data

        mutex.withLock {
            val all = readPanenUnlocked(context).toMutableList()
            // The stored row is found by server id or by normalised document.
            val idx = all.indexOfFirst {
                (it.id != null && it.id == serverId) ||
                    normalizeDoc(it.nodokumen) == normalizeDoc(item.nodokumen)
            }
            // When no stored row matches, the server's row is returned without being stored.
            if (idx == -1) return@withLock remote
            val merged = enrichHarvestingName(context, mergeUploadedPanen(all[idx], remote))
            all[idx] = merged
            writePanenUnlocked(context, all)
            merged
        }
    }

    suspend fun updateLocalPanenCardId(
        context: Context,
        nodokumen: String,
        cardId: String
    ): HarvestingDto? =
        mutex.withLock {
            val target = normalizeDoc(nodokumen)
            val cleanCardId = cardId.trim()
            // A blank document or card id, or no matching row, returns null without writing.
            if (target.isBlank() || cleanCardId.isBlank()) return@withLock null

            val all = readPanenUnlocked(context).toMutableList()
            val idx = all.indexOfFirst { normalizeDoc(it.nodokumen) == target }
            if (idx == -1) return@withLock null

            val current = all[idx]
            // An unchanged card id returns the stored row and skips the write.
            if (current.card_id?.trim().orEmpty() == cleanCardId) return@withLock current

            val merged = current.copy(card_id = cleanCardId)
            all[idx] = merged
            writePanenUnlocked(context, all)
            merged
        }

    suspend fun upsertSyncedPanenByDoc(
        localDoc: String,
        context: Context,
        remote: HarvestingDto,
    ) {
        // Reads and writes without taking the mutex. A blank document returns without any change.
        val target = PanenLocalStore.normalizeDoc(localDoc)
        if (target.isBlank()) return
        val packet = PanenLocalStore.readPanenUnlocked(context)

        val all = packet.toMutableList()
        val idx = all.indexOfFirst { PanenLocalStore.normalizeDoc(it.nodokumen) == target }
        // An unknown document adds the server row after filling its names. A known one is merged,
        // with the stored row as local, so its names and image path are kept.
        if (idx == -1) {
            val added = PanenLocalStore.enrichHarvestingName(context, remote)
            all.add(added)
            writePanenUnlocked(
                context,
                all,
            )
            return
        }
        val merged = PanenLocalStore.mergeUploadedPanen(all[idx], remote)
        all[idx] = PanenLocalStore.enrichHarvestingName(context, merged)
        writePanenUnlocked(
            context,
            all,
        )
    }

    /**
     * Reconcile satu tanggal eksplisit dengan [remoteList], simpan hasilnya,
     * lalu kembalikan baris yang cocok dengan scope.
     */
    internal suspend fun reconcilePanenForDateScope(
        context: Context,
        dateStr: String,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        remoteList: List<HarvestingDto>,
        level: String
    ): List<HarvestingDto> {
        // Reads, merges and writes without taking the mutex. No report rows are passed, and
        // isRemoteFetched is true, so unmatched synced rows in scope are set back to Draft. The
        // returned rows are filtered with the same users that the merge used.
        val local = PanenLocalStore.readPanenUnlocked(context).toMutableList()
        val users: List<UserDto> = PanenLocalStore.loadCachedUsers(context)
        val merged = PanenLocalStore.reconcileAndMergeInternal(
            context, local, dateStr, fcba.orEmpty(), afdeling.orEmpty(), kemandoran.orEmpty(), remoteList, emptyList(),
            level, users, true
        )
        PanenLocalStore.writePanenUnlocked(context, merged)
        return merged.filter { r ->
            PanenLocalStore.matchesPanenScopeRow(r, dateStr.trim(), fcba, afdeling, kemandoran, context, level, users)
        }
    }

    suspend fun updateLocalPanenWithReport(reportRows: List<Map<String, Any?>>, context: Context) {
        // An empty report list returns before anything is read.
        if (reportRows.isEmpty()) return

        // Reads and writes without taking the mutex.
        val packet = PanenLocalStore.readPanenUnlocked(context)

        val all = packet.toMutableList()
        // Reconcile from report rows alone, with no remote rows and no scope; no remote fetch
        // happened, so no row is demoted to Draft.
        val updated = PanenLocalStore.reconcileAndMergeInternal(
            context = context,
            allLocal = all,
            dateStr = "",
            fcba = "",
            afdeling = "",
            kemandoran = "",
            remoteList = emptyList(),
            reportRows = reportRows,
            level = "",
            cachedUsers = emptyList(),
            isRemoteFetched = false,
        )
        writePanenUnlocked(context, updated)
    }

    /** Sinkronkan setiap indeks pending secara paralel (dibatasi semaphore), lalu tunggu semuanya selesai. */
    private suspend fun CoroutineScope.syncPendingPanenBlock(
        pendingIndices: List<Int>,
        semaphore: Semaphore,
        all: MutableList<HarvestingDto>,
        idkaryawanSession: String,
        afdelingSession: String,
        fcbaSession: String,
        kemandoran: String,
        context: Context,
        changed: Ref.BooleanRef,
        api: ApiService,
    ) {
        // One job per pending index is started in the caller's scope. Each builds a
        // PanenSyncUpload with the shared list, its index and the shared flag and invokes it.
        // awaitAll returns once every job has finished, or throws if any job fails.
        pendingIndices
            .map { i ->
                async {
                    PanenSyncUpload(
                        semaphore = semaphore,
                        all = all,
                        idx = i,
                        idkaryawanSession = idkaryawanSession,
                        afdelingSession = afdelingSession,
                        fcbaSession = fcbaSession,
                        kemandoran = kemandoran,
                        context = context,
                        changed = changed,
                        api = api,
                    )()
                }
            }.awaitAll()
    }
}

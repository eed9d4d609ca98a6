/*
 * Keeps the transport records (PengangkutanDto) in a JSON file under the app's files directory and
 * merges them with server rows. readUnlocked and writeUnlocked take no lock themselves; every
 * caller here runs them inside mutex.withLock, through loadLocal, saveLocal, addLocal,
 * addLocalList, upsertSyncedByDoc or reconcileForDate. A save writes a temp file, copies the
 * current main file to a backup, then moves the temp file over main. A read falls back from main
 * to backup to temp. stableKey, mergeUploaded and matchesScopeRow set the identity, merge and
 * filter rules that reconcileInternal applies when server rows arrive.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All state lives on this singleton, so every caller in the process shares one mutex, one Gson
 * instance and the caches.
 */
object PengangkutanLocalStore {

    private const val STORE_LOG_TAG = "PENGANGKUTAN_STORE"

    /**
     * The coroutine Mutex is not reentrant, so code that already holds it must call readUnlocked
     * and writeUnlocked rather than loadLocal and saveLocal, as addLocal and upsertSyncedByDoc do.
     */
    internal val mutex = Mutex()
    internal val gson = Gson()
    private const val SYNC_LOG_TAG = "PENGANGKUTAN_SYNC"

    // PENTING: nilai filter "ALL/Semua" dari UI bukan filter backend yang valid.
    // Jangan diteruskan ke DB sebagai fcba/afdeling.
    internal fun normalizeOptionalAll(value: String?): String {
        // Null and whitespace become an empty string, which matchesScopeRow treats as no filter.
        // Only the two catch-all words are blanked; any other value is returned trimmed, with its
        // case kept.
        val v = value?.trim().orEmpty()
        return when {
            v.equals("ALL", ignoreCase = true) -> ""
            v.equals("Semua", ignoreCase = true) -> ""
            else -> v
        }
    }

    // Cache list pengangkutan data untuk menghindari filesystem read berkali‑kali
    internal var cachedList: List<PengangkutanDto>? = null

    // Cache employee list and index (loaded once per process to avoid repeated SharedPreferences gets)
    internal var cachedEmployees: List<Map<String, Any?>>? = null
    internal var cachedEmployeesMap: Map<String, String>? = null

    /**
     * A cached list is returned without taking the mutex. Only a successful writeUnlocked fills
     * the cache, so after a process start every call reads the main file until the first write.
     */
    suspend fun loadLocal(context: Context): List<PengangkutanDto> {
        // Return cached copy when available to avoid repeated disk IO
        cachedList?.let { return it }
        return mutex.withLock { readUnlocked(context) }
    }

    /**
     * Tries main, then backup, then temp. If the main file could not be read, the recovered list
     * (or an empty one) is written back through writeUnlocked, so the next read takes the main
     * path and the cache gets filled. A readable main file is returned as is and the cache is not
     * touched.
     */
    internal suspend fun readUnlocked(context: Context): List<PengangkutanDto> =
        withContext(Dispatchers.IO) {
            val (mainFile, backupFile, tempFile) = getStoreFiles(context)

            val mainList = readListFromFile(mainFile, label = "main")
            if (mainList != null) return@withContext mainList

            val fallbackList = readFallbackStore(backupFile, tempFile)
            if (fallbackList.isEmpty() && !mainFile.exists()) {
                writeUnlocked(context, emptyList())
                return@withContext emptyList()
            }

            writeUnlocked(context, fallbackList)
            fallbackList
        }

    /**
     * The Int is the number of rows actually written, which can be less than list.size because
     * writeUnlocked prunes old synced rows first; an IO or JSON error comes back as a failed
     * Result, not as an exception.
     */
    suspend fun saveLocal(context: Context, list: List<PengangkutanDto>): Result<Int> {
        return mutex.withLock { writeUnlocked(context, list) }
    }

    /**
     * The order matters: the new content is complete in the temp file before main is copied to the
     * backup and replaced. A crash at any step leaves the old content in main or backup, or the
     * new content in temp, for readFallbackStore to find.
     */
    internal suspend fun writeUnlocked(
        context: Context,
        list: List<PengangkutanDto>
    ): Result<Int> = withContext(Dispatchers.IO) {
        val (mainFile, backupFile, tempFile) = getStoreFiles(context)

        runCatching {
            tempFile.parentFile?.mkdirs()
            // Pruning works on a copy, so the caller's list is never modified.
            val pruned = ArrayList<PengangkutanDto>(list)
            pruneOldRecords(pruned)
            val type = object : TypeToken<List<PengangkutanDto>>() {}.type
            tempFile.bufferedWriter(Charsets.UTF_8).use { writer ->
                gson.toJson(pruned, type, writer)
            }

            // Copied, not moved, so main stays in place until replaceStoreFile swaps it; on the
            // first save there is no main file and no backup is made.
            if (mainFile.exists()) {
                Files.copy(
                    mainFile.toPath(),
                    backupFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }

            replaceStoreFile(tempFile, mainFile)

            // Update cache
            cachedList = pruned

            Log.d(STORE_LOG_TAG, "Berhasil menyimpan ${pruned.size} data secara atomik")
            pruned.size
        }.onFailure { error ->
            Log.e(STORE_LOG_TAG, "Gagal menyimpan store lokal: ${mainFile.absolutePath}", error)
        }
    }

    /**
     * Returns the same three paths on every call. Only writeUnlocked creates the sync_cache
     * directory, so on a fresh install readers find no files and get null.
     */
    internal fun getStoreFiles(context: Context): Triple<File, File, File> {
        val storeDir = File(context.filesDir, "sync_cache")
        return Triple(
            File(storeDir, "pengangkutan_local.json"),
            File(storeDir, "pengangkutan_local.json.bak"),
            File(storeDir, "pengangkutan_local.json.tmp")
        )
    }

    /**
     * An empty result means all three files were missing, empty or unparseable. The temp file is
     * only left behind when a save stopped before it was moved over main.
     */
    internal fun readFallbackStore(backupFile: File, tempFile: File): List<PengangkutanDto> {
        readListFromFile(backupFile, label = "backup")?.let {
            Log.w(STORE_LOG_TAG, "Menggunakan backup store pengangkutan")
            return it
        }

        readListFromFile(tempFile, label = "temp")?.let {
            Log.w(STORE_LOG_TAG, "Menggunakan temp store pengangkutan")
            return it
        }

        Log.e(STORE_LOG_TAG, "Store pengangkutan tidak dapat dipulihkan dari main, backup, atau temp")
        return emptyList()
    }

    /**
     * Returns null for a missing, zero-length or unparseable file, and also for a file holding
     * JSON null, for which Gson returns null. A valid empty array gives an empty list, which
     * callers treat as a successful read.
     */
    internal fun readListFromFile(file: File, label: String): List<PengangkutanDto>? {
        if (!file.exists()) return null
        if (file.length() == 0L) {
            Log.w(STORE_LOG_TAG, "File store $label kosong: ${file.absolutePath}")
            return null
        }

        val type = object : TypeToken<List<PengangkutanDto>>() {}.type
        return runCatching {
            file.bufferedReader(Charsets.UTF_8).use { reader ->
                gson.fromJson<List<PengangkutanDto>>(reader, type)
            }
        }.onFailure { error ->
            Log.e(STORE_LOG_TAG, "Gagal membaca store $label: ${file.absolutePath}", error)
        }.getOrNull()?.also {
            Log.d(STORE_LOG_TAG, "Berhasil membaca ${it.size} data dari store $label")
        }
    }

    /**
     * Makes up to three attempts: an atomic replacing move, then a plain replacing move for file
     * systems that throw on ATOMIC_MOVE, then delete-and-rename. Each attempt runs only if the one
     * before it threw. If the last one also fails, its exception is rethrown, and writeUnlocked
     * turns it into a failed Result.
     */
    internal fun replaceStoreFile(tempFile: File, mainFile: File) {
        runCatching {
            Files.move(
                tempFile.toPath(),
                mainFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }.recoverCatching {
            Files.move(tempFile.toPath(), mainFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }.recoverCatching {
            if (mainFile.exists() && !mainFile.delete()) {
                throw IllegalStateException("Gagal menghapus file store lama: ${mainFile.absolutePath}")
            }
            if (!tempFile.renameTo(mainFile)) {
                throw IllegalStateException("Gagal mengganti file store utama: ${mainFile.absolutePath}")
            }
        }.getOrThrow()
    }

    /**
     * Only server-confirmed rows with a parseable tanggal are candidates, so pending and undated
     * rows always survive. Example: on the 10th of a month, a synced row dated in any earlier
     * month is dropped. On the 5th the same row is kept, and it is only dropped from the 6th
     * onward.
     */
    internal fun pruneOldRecords(list: MutableList<PengangkutanDto>) {
        // Hapus data synced (id > 0, bukan Draft) dari bulan sebelumnya atau lebih lama jika hari ini >= tanggal 6
        val calSys = java.util.Calendar.getInstance()
        val daySys = calSys.get(java.util.Calendar.DAY_OF_MONTH)
        val yearSys = calSys.get(java.util.Calendar.YEAR)
        val monthSys = calSys.get(java.util.Calendar.MONTH) // 0-based

        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
        list.removeAll { item ->
            val synced = item.id > 0 && !item.status_pengangkutan.equals("Draft", ignoreCase = true)
            if (!synced) return@removeAll false
            // parse reads from the start of the string, so a value with a time after the date
            // still yields its date. Blank values or other formats fail to parse, and those rows
            // are kept.
            val dt = runCatching { sdf.parse(item.tanggal ?: "") }.getOrNull() ?: return@removeAll false
            val calItem = java.util.Calendar.getInstance().apply { time = dt }
            val yearItem = calItem.get(java.util.Calendar.YEAR)
            val monthItem = calItem.get(java.util.Calendar.MONTH)

            // True when the row's year is earlier, or when the year is the same and its month is
            // earlier; rows from the current month or later months are never pruned.
            val isPrevMonth = !(yearItem >= yearSys && (yearItem != yearSys || monthItem >= monthSys))
            isPrevMonth && daySys >= 6
        }
    }


    /** Get local data for a specific scope (used for merge-only sync). */
    suspend fun loadLocalForScope(
        context: Context,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kodeKerani: String?
    ): List<PengangkutanDto> = withContext(Dispatchers.Default) {
        // Filters whatever loadLocal returns, which may be the cached list. ALL or Semua passed as
        // fcba or afdeling match every row.
        val all = loadLocal(context)
        all.filter { matchesScopeRow(it, dateStr, fcba, afdeling, kodeKerani) }
    }

    /**
     * Each filter applies only when it is non-blank, and every comparison is trimmed and
     * case-insensitive. The row's tanggal is normalized with an empty fallback, so a row whose
     * date cannot be read fails any non-blank date filter. fcba and afdeling pass through
     * normalizeOptionalAll and kodeKerani does not, so ALL given as a kerani code only matches a
     * row whose code is ALL.
     */
    fun matchesScopeRow(
        item: PengangkutanDto,
        tanggal: String,
        fcba: String?,
        afdeling: String?,
        kodeKerani: String?
    ): Boolean {
        val d = tanggal.trim()
        if (d.isNotBlank()) {
            val rowYmd = normalizeTanggalYmd(item.tanggal, "")
            if (!rowYmd.equals(d, ignoreCase = true)) return false
        }

        val f = normalizeOptionalAll(fcba)
        if (f.isNotBlank()) {
            val rowF = item.fcba?.trim().orEmpty()
            if (!rowF.equals(f, ignoreCase = true)) return false
        }

        val afd = normalizeOptionalAll(afdeling)
        if (afd.isNotBlank()) {
            val rowAfd = item.afdeling?.trim().orEmpty()
            if (!rowAfd.equals(afd, ignoreCase = true)) return false
        }

        val k = kodeKerani?.trim().orEmpty()
        if (k.isNotBlank()) {
            val rowK = item.kode_karyawan_kerani?.trim().orEmpty()
            if (!rowK.equals(k, ignoreCase = true)) return false
        }
        return true
    }


    /**
     * Key precedence is: server id first, then document, type and number when all three are
     * present, then the document alone, then a nine-field row signature. Example: with id 0,
     * nodokumen " AB1 " and a null type, the key is "doc:ab1".
     */
    fun stableKey(dto: PengangkutanDto): String {
        // Dedup kunci yang sama dengan matching reconcile saat sinkron.
        // Prioritaskan id server agar dokumen yang sama tidak dobel,
        // lalu fallback kompositional agar draft yang sama tidak dobel.
        if (dto.id > 0L) return "id:${dto.id}"

        val doc = normalizeDoc(dto.nodokumen)
        val type = dto.type_pengangkutan?.toString().orEmpty()
        val nopeng = dto.nopengangkutan?.trim()?.lowercase().orEmpty()

        if (doc.isNotBlank() && type.isNotBlank() && nopeng.isNotBlank()) {
            return "doc:$doc|type:$type|nopeng:$nopeng"
        }
        if (doc.isNotBlank()) return "doc:$doc"

        // Each value is trimmed and lowercased, and a null becomes an empty segment, so two rows
        // blank in all nine fields share one key.
        val key = listOf(
            dto.nopengangkutan,
            dto.tanggal,
            dto.fcba,
            dto.afdeling,
            dto.kode_karyawan_kerani,
            dto.kode_karyawan_driver,
            dto.kode_kendaraan,
            dto.totaljanjang,
            dto.tph
        ).joinToString("|") { it?.trim()?.lowercase().orEmpty() }
        return "row:$key"
    }

    fun normalizeDoc(value: String?): String {
        return value?.trim()?.lowercase().orEmpty()
    }

    /**
     * Exactly the complement of the synced test in pruneOldRecords: true when the server has not
     * assigned an id, or when the status is still Draft.
     */
    fun isLocalPending(item: PengangkutanDto): Boolean {
        return item.id <= 0L || item.status_pengangkutan.equals("Draft", ignoreCase = true)
    }

    /**
     * Starts from the local row, so any field not listed keeps its local value. For string fields
     * the remote value wins unless it is blank, "null" or "-". In that case the local value is
     * used under the same test, and if both fail the result is null. Example: remote nospb "-"
     * with local " S12 " gives "S12". A positive remote id replaces the local one. The status
     * never ends as Draft: a non-Draft remote status wins, then a non-Draft local one, otherwise
     * Sent. no_pol keeps any non-null local value, even a blank one.
     */
    fun mergeUploaded(local: PengangkutanDto, remote: PengangkutanDto): PengangkutanDto {
        // Nilai remote yang valid diutamakan, selain itu nilai lokal yang valid
        fun pick(localVal: String?, remoteVal: String?): String? {
            val r = remoteVal?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) && !it.equals("-", ignoreCase = true) }
            val l = localVal?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) && !it.equals("-", ignoreCase = true) }
            return r ?: l
        }

        // Merge ringan: ambil nilai remote untuk field yang sering berubah
        return local.copy(
            id = if (remote.id > 0L) remote.id else local.id,
            nopengangkutan = pick(local.nopengangkutan, remote.nopengangkutan),
            nospb = pick(local.nospb, remote.nospb),
            nodokumen = pick(local.nodokumen, remote.nodokumen),
            tanggal = pick(local.tanggal, remote.tanggal),
            kode_karyawan_kerani = pick(local.kode_karyawan_kerani, remote.kode_karyawan_kerani),
            nama_karyawan_kerani = pick(local.nama_karyawan_kerani, remote.nama_karyawan_kerani),
            kode_karyawan_driver = pick(local.kode_karyawan_driver, remote.kode_karyawan_driver),
            nama_karyawan_driver = pick(local.nama_karyawan_driver, remote.nama_karyawan_driver),
            tkbm1 = pick(local.tkbm1, remote.tkbm1),
            nama_tkbm1 = pick(local.nama_tkbm1, remote.nama_tkbm1),
            type_pengangkutan = remote.type_pengangkutan ?: local.type_pengangkutan,
            kode_kendaraan = pick(local.kode_kendaraan, remote.kode_kendaraan),
            nama_kendaraan = pick(local.nama_kendaraan, remote.nama_kendaraan),
            fcba = pick(local.fcba, remote.fcba),
            pabrik_tujuan = pick(local.pabrik_tujuan, remote.pabrik_tujuan),
            afdeling = pick(local.afdeling, remote.afdeling),
            totaljanjang = pick(local.totaljanjang, remote.totaljanjang),
            output = pick(local.output, remote.output),
            janjangnormal = pick(local.janjangnormal, remote.janjangnormal),
            brondolan = pick(local.brondolan, remote.brondolan),
            mentah = pick(local.mentah, remote.mentah),
            abnormal = pick(local.abnormal, remote.abnormal),
            busuk_parteno50 = pick(local.busuk_parteno50, remote.busuk_parteno50),
            etd = pick(local.etd, remote.etd),
            eta = pick(local.eta, remote.eta),
            status_pengangkutan = remote.status_pengangkutan
                ?.takeIf { it.isNotBlank() && !it.equals("Draft", ignoreCase = true) }
                ?: local.status_pengangkutan.takeUnless { it.equals("Draft", ignoreCase = true) }
                ?: "Sent",
            flag = pick(local.flag, remote.flag),
            tph = pick(local.tph, remote.tph),
            fieldcode = pick(local.fieldcode, remote.fieldcode),
            fcba_destination = pick(local.fcba_destination, remote.fcba_destination),
            afdeling_destination = pick(local.afdeling_destination, remote.afdeling_destination),
            // no_pol: keep local when available, otherwise take remote
            no_pol = local.no_pol ?: remote.no_pol,
        )
    }

    // =========================
    // NAME ENRICHMENT
    // =========================
    suspend fun enrichNames(context: Context, item: PengangkutanDto): PengangkutanDto {
        // payload -> lookup data karyawan -> nilai payload semula
        val drvPayload = item.nama_karyawan_driver?.trim().orEmpty()
        // Blank, "-", "." and "null" count as a missing name, and only then is the employee code
        // looked up. A present name is never replaced. If the lookup returns null, the original
        // field is kept, even if it is a dash.
        val drv = if (drvPayload.isBlank() || drvPayload == "-" || drvPayload == "." || drvPayload.equals("null", ignoreCase = true)) {
            lookupEmployeeName(context, item.kode_karyawan_driver) ?: item.nama_karyawan_driver
        } else item.nama_karyawan_driver

        val kerPayload = item.nama_karyawan_kerani?.trim().orEmpty()
        val ker = if (kerPayload.isBlank() || kerPayload == "-" || kerPayload == "." || kerPayload.equals("null", ignoreCase = true)) {
            lookupEmployeeName(context, item.kode_karyawan_kerani) ?: item.nama_karyawan_kerani
        } else item.nama_karyawan_kerani

        val tkbmPayload = item.nama_tkbm1?.trim().orEmpty()
        val tkbm = if (tkbmPayload.isBlank() || tkbmPayload == "-" || tkbmPayload == "." || tkbmPayload.equals("null", ignoreCase = true)) {
            lookupEmployeeName(context, item.tkbm1) ?: item.nama_tkbm1
        } else item.nama_tkbm1

        return item.copy(
            nama_karyawan_kerani = ker,
            nama_karyawan_driver = drv,
            nama_tkbm1 = tkbm
        )
    }

    /**
     * Matches on stableKey, so the row is found even if other fields changed, as long as its id,
     * document key or row signature is the same. Only the first match is removed. The read and the
     * save take the mutex separately, and the read may come from the cache.
     */
    suspend fun removeFromLocal(context: Context, item: PengangkutanDto) {
    val localItems = loadLocal(context).toMutableList()
    val itemKey = stableKey(item)
    val indexToRemove =
        localItems.indexOfFirst { stableKey(it) == itemKey }

    // If the store has no match, nothing is written.
    if (indexToRemove == -1) return

    localItems.removeAt(indexToRemove)
    saveLocal(context, localItems)
    }

    suspend fun addLocal(context: Context, item: PengangkutanDto) {
        // Names are filled in before the lock is taken, so the lookups run outside it. Inside the
        // lock the list is read from disk rather than the cache. The row is appended without a
        // duplicate check, and the whole list is rewritten and pruned.
        val enriched = enrichNames(context, item)
        mutex.withLock {
            val list = readUnlocked(context).toMutableList()
            list.add(enriched)
            writeUnlocked(context, list)
        }
        // The sync is scheduled after a 500 ms pause, whatever the Result of the write was.
        delay(500)
        PengangkutanSyncScheduler.enqueueOneTime(context)
    }

    suspend fun addLocalList(context: Context, items: List<PengangkutanDto>) {
        // An empty batch returns before any read, write or sync scheduling.
        if (items.isEmpty()) return
        val enrichedItems = items.map { enrichNames(context, it) }
        // Uses one read and one write for the whole batch. As in addLocal there is no duplicate
        // check, and the sync is scheduled once afterwards.
        mutex.withLock {
            val list = readUnlocked(context).toMutableList()
            list.addAll(enrichedItems)
            writeUnlocked(context, list)
        }
        PengangkutanSyncScheduler.enqueueOneTime(context)
    }

    /**
     * Upsert data yang sudah tersinkron berdasarkan nomor dokumen lokal.
     */
    suspend fun upsertSyncedByDoc(
        context: Context,
        localDoc: String,
        remote: PengangkutanDto
    ) {
        // Matches the first row whose trimmed nodokumen equals the trimmed localDoc exactly, so
        // case counts here, unlike in normalizeDoc. The merged row keeps the local fields the
        // server left blank and takes the remote id.
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val all = readUnlocked(context).toMutableList()
                val doc = localDoc.trim()

                val idx = all.indexOfFirst { it.nodokumen?.trim() == doc }

                if (idx >= 0) {
                    // Update eksisting record lokal (merge) -> ID diganti dari 0 ke Remote ID
                    val merged = mergeUploaded(all[idx], remote)
                    // Overrides the status that mergeUploaded chose: the remote status is used as
                    // is, and only a null one becomes Sent.
                    all[idx] = merged.copy(status_pengangkutan = remote.status_pengangkutan ?: "Sent")
                } else {
                    // Safety net (misal data lokal terhapus karena clear cache, tapi naik ke server):
                    // Tambahkan record baru yang sudah sync ke lokal biar tidak orphan
                    all.add(remote.copy(status_pengangkutan = "Sent"))
                }
                
                writeUnlocked(context, all)
            }
        }
    }

    /**
     * Merge-only reconcile berbasis ID atau NoDokumen
     */
    suspend fun reconcileForDate(
        context: Context,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kodeKerani: String?,
        remoteList: List<PengangkutanDto>
    ): List<PengangkutanDto> = mutex.withLock {
        // The mutex is held across the whole IO block, so the other writers in this object that
        // take it wait until reconciliation finishes.
        withContext(Dispatchers.IO) {
            // Merges into the whole store and writes it; the scope's rows are returned.
            reconcileForDateBody(context, dateStr, fcba, afdeling, kodeKerani.orEmpty(), remoteList)
        }
    }

    /**
     * Internal reconciler (caller harus hold mutex kalau memanggil langsung).
     *
     * MERGE-ONLY:
     *  - update data lama jika sudah ada
     *  - tambah data baru jika belum ada
     *  - data lokal lama global tidak dihapus di sini
     */
    internal suspend fun reconcileInternal(
        context: Context,
        allLocal: MutableList<PengangkutanDto>,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kodeKerani: String?,
        remoteList: List<PengangkutanDto>
    ): List<PengangkutanDto> {

        // The scope arguments only feed the keptUnmatched count in the log. Matching, merging and
        // adding run over the whole of allLocal and all of remoteList. allLocal is changed in
        // place and a deduplicated copy is returned; nothing is written to disk here.
        val d = dateStr.trim()

        val localBeforeCount = allLocal.size

        // Only remote rows with a server id are indexed by id. A local row without an id looks up
        // the empty string, which never matches a key.
        val remoteById = remoteList
            .filter { it.id > 0L }
            .associateBy { it.id.toString() }
            .toMutableMap()

        // Kunci gabungan doc/type/nopeng dari data server
        val remoteByCompound = remoteList.associateBy {
            // Unlike stableKey, this compound key is built even when doc, type or nopeng is blank,
            // and associateBy keeps the last remote row for a repeated key.
            val doc = normalizeDoc(it.nodokumen)
            val typeStr = it.type_pengangkutan?.toString().orEmpty()
            val noPeng = it.nopengangkutan?.trim()?.lowercase().orEmpty()
            "doc:$doc|type:$typeStr|nopeng:$noPeng"
        }

        val matchedRemoteIds = mutableSetOf<String>()
        val matchedRemoteCompounds = mutableSetOf<String>()

        var matchedCount = 0
        var keptUnmatchedCount = 0

        for (i in allLocal.indices) {
            val local = allLocal[i]
            val localId = local.id.takeIf { it > 0L }?.toString().orEmpty()
            val localDoc = normalizeDoc(local.nodokumen)
            val localType = local.type_pengangkutan?.toString().orEmpty()
            val localNopeng = local.nopengangkutan?.trim()?.lowercase().orEmpty()
            val localCompound = "doc:$localDoc|type:$localType|nopeng:$localNopeng"

            // An id match takes precedence over the compound key. Example: a local draft with id
            // 0, doc d1, type 1 and nopeng n1, and a remote row with id 42 and the same three
            // values, match by compound. The merged row takes id 42, and both 42 and the compound
            // are recorded so the second loop does not add that remote row again.
            val remoteMatch =
                remoteById[localId] ?: remoteByCompound[localCompound]

            if (remoteMatch != null) {
                val updated = mergeUploaded(local, remoteMatch)
                // Names still missing after the merge are filled from the employee lookup.
                allLocal[i] = enrichNames(context, updated)

                val remoteIdRaw = remoteMatch.id.takeIf { it > 0L }?.toString().orEmpty()
                if (remoteIdRaw.isNotBlank()) matchedRemoteIds.add(remoteIdRaw)
                val rDoc = normalizeDoc(remoteMatch.nodokumen)
                val rType = remoteMatch.type_pengangkutan?.toString().orEmpty()
                val rNopeng = remoteMatch.nopengangkutan?.trim()?.lowercase().orEmpty()
                matchedRemoteCompounds.add("doc:$rDoc|type:$rType|nopeng:$rNopeng")

                matchedCount++
            } else {
                // Data lokal lama tetap dibiarkan.
                if (matchesScopeRow(local, d, fcba, afdeling, kodeKerani)) {
                    keptUnmatchedCount++
                }
            }
        }

        var addedCount = 0
        for (remote in remoteList) {
            val remoteIdRaw = remote.id.takeIf { it > 0L }?.toString().orEmpty()
            val rDoc = normalizeDoc(remote.nodokumen)
            val rType = remote.type_pengangkutan?.toString().orEmpty()
            val rNopeng = remote.nopengangkutan?.trim()?.lowercase().orEmpty()
            val remoteCompound = "doc:$rDoc|type:$rType|nopeng:$rNopeng"

            val alreadyMatched =
                (remoteIdRaw.isNotBlank() && remoteIdRaw in matchedRemoteIds) ||
                remoteCompound in matchedRemoteCompounds

            // Adding a row also records its keys, so repeated entries in remoteList with the same
            // id or compound are appended only once.
            if (!alreadyMatched) {
                allLocal.add(enrichNames(context, remote))
                addedCount++

                if (remoteIdRaw.isNotBlank()) matchedRemoteIds.add(remoteIdRaw)
                matchedRemoteCompounds.add(remoteCompound)
            }
        }

        // Keeps the first row for each stableKey. Existing local rows come before the appended
        // remote ones, so a merged local row wins over an added remote row with the same key.
        val dedup = ArrayList<PengangkutanDto>()
        val seen = HashSet<String>()

        for (item in allLocal) {
            val k = stableKey(item)
            if (seen.add(k)) {
                dedup.add(item)
            }
        }

        Log.d(
            SYNC_LOG_TAG,
            "Reconcile merge-only tanggal=$d remote=${remoteList.size} localBefore=$localBeforeCount matched=$matchedCount added=$addedCount keptUnmatched=$keptUnmatchedCount localAfter=${dedup.size}"
        )

        return dedup
    }

    // =========================
    // SYNC ENGINE
    // =========================
    suspend fun syncPendingLocal(
        context: Context,
        session: SessionStore,
        api: ApiService
    ) = uploadPendingLocal(session, context, api)

    /**
     * MERGE-ONLY SYNC.
     *
     * Alur:
     * - kirim data lokal pending dulu
     * - fetch server untuk scope filter yang dipilih
     * - merge/append hasil server ke local
     * - tidak menghapus local lama global
     */
    suspend fun performFullSync(
        context: Context,
        session: SessionStore,
        api: ApiService,
        dateStr: String,
        fcba: String,
        afdeling: String,
        kodeKerani: String?
    ): List<PengangkutanDto> = withContext(Dispatchers.IO) {
        // Arguments are passed by position, with dateStr moved to the end and a null kodeKerani
        // turned into an empty string.
        performFullSyncBlock(context, session, api, fcba, afdeling, kodeKerani.orEmpty(), dateStr)
    }

    /**
     * Returns a yyyy-MM-dd string, or fallbackYmd when the value is blank or no rule applies. The
     * rules run in order: timezone-aware ISO parsing, then a leading yyyy-MM-dd taken verbatim,
     * then day-first dates with a dash or a slash.
     */
    fun normalizeTanggalYmd(raw: String?, fallbackYmd: String): String {
        val v = raw?.trim().orEmpty()
        if (v.isBlank()) return fallbackYmd

        // ISO from API (timezone-aware)
        if (v.contains("T") && (v.endsWith("Z") || v.substringAfter("T").contains("+") || v.substringAfter("T").contains("-"))) {
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
            )
            for (fmt in formats) {
                val dt = runCatching {
                    SimpleDateFormat(fmt, Locale.US).apply {
                        if (fmt.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(v)
                }.getOrNull()
                if (dt != null) {
                    val out = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                        timeZone = TimeZone.getDefault()
                    }.format(dt)
                    return out
                }
            }
        }

        // Take the leading yyyy-MM-dd part when present
        Regex("^\\d{4}-\\d{2}-\\d{2}").find(v)?.let { return it.value }

        // SimpleDateFormat is lenient by default, so out-of-range day or month values roll over
        // into a valid date rather than failing.
        val fmts = listOf("dd-MM-yyyy", "dd/MM/yyyy")
        for (f in fmts) {
            val dt = runCatching {
                SimpleDateFormat(f, Locale.forLanguageTag("id-ID")).parse(v)
            }.getOrNull()
            if (dt != null) {
                return SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("id-ID")).format(dt)
            }
        }

        return fallbackYmd
    }
}

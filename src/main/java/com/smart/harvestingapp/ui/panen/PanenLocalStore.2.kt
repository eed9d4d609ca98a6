package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.HarvestingDto
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PanenLocalStore {
    private val mutex = Mutex()

    /**
     * Menghapus panen lokal yang sudah terunggah (ada ID, bukan Draft) dari bulan sebelumnya
     * bila tanggal hari ini >= 6.
     * @return true jika ada data yang dihapus
     */
    suspend fun prunePreviousMonthPanenIfNeeded(context: Context): Boolean = mutex.withLock {
        val list = readPanenUnlocked(context).toMutableList()
        if (list.isEmpty()) return@withLock false

        val cal = Calendar.getInstance()
        val todayDay = cal.get(Calendar.DAY_OF_MONTH)
        val currentYear = cal.get(Calendar.YEAR)
        val currentMonth = cal.get(Calendar.MONTH)

        // Pruning waits until day 6, so on days 1–5 last month's uploaded records stay on the
        // device.
        if (todayDay < 6) return@withLock false

        var changed = false
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // A null or non-positive id counts as not uploaded, so the record is never pruned.
            val isUploaded = (item.id ?: 0L) > 0L
            val isDraft = item.status_harvesting.equals("Draft", ignoreCase = true)
            // Hapus data yang sudah di Server (ada ID) dan bukan Draft
            if (isUploaded && !isDraft) {
                val tanggalStr = item.tanggal.orEmpty()
                // A missing or unparseable tanggal gives null, and that record is kept.
                val parsedDate = runCatching { fmt.parse(tanggalStr) }.getOrNull()
                if (parsedDate != null) {
                    val c = Calendar.getInstance().apply { time = parsedDate }
                    val y = c.get(Calendar.YEAR)
                    val m = c.get(Calendar.MONTH)
                    // Jika bulan/tahun lebih lama dari bulan berjalan
                    val isOlderMonth = y < currentYear || (y == currentYear && m < currentMonth)

                    if (isOlderMonth) {
                        // Hapus fisik foto jika ada
                        val path = item.local_image_path
                        // The photo file is deleted before its entry is removed. The delete result
                        // is ignored, so the entry is removed even if the file stays.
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
        // The file is rewritten only when something was removed.
        if (changed) {
            writePanenUnlocked(context, list)
        }
        changed
    }

    /**
     * Load local panen yang tanggal-nya cocok dengan dateStr (YYYY-MM-DD atau YYYY-MM).
     */
    suspend fun loadLocalPanenForDate(context: Context, dateStr: String): List<HarvestingDto> {
        val normalized = dateStr.trim()
        if (normalized.isEmpty()) return emptyList()
        return loadLocalPanen(context).filter { panen ->
            val ent = normalizeTanggalYmd(panen.tanggal, "")
            // A 7-character value ("YYYY-MM") matches the whole month by prefix. Any other length
            // must equal the full date.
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
        if (normalized.isEmpty()) return@withContext emptyList()
        // When every scope value is blank, only the date filter applies.
        val scopeFilter = fcba.isNotBlank() || afdeling.isNotBlank() || kemandoran.isNotBlank() || 
                          !level.isNullOrBlank()
        // Baca file langsung agar filter scope bisa di-background thread
        val file = File(context.filesDir, FILE_NAME)
        // A missing file or a parse failure gives an empty list.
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
            // A blank criterion always passes. Otherwise either of the two fields may match,
            // ignoring case.
            val fcbaOk = fcba.isBlank() || panen.fcba.equals(fcba, ignoreCase = true) || panen.fcba_name.equals(fcba, ignoreCase = true)
            val afdOk = afdeling.isBlank() || panen.nama_afdeling.equals(afdeling, ignoreCase = true) || panen.divisi.equals(afdeling, ignoreCase = true)
            val kemOk = kemandoran.isBlank() || panen.nama_team.equals(kemandoran, ignoreCase = true) || panen.kemandoran.equals(kemandoran, ignoreCase = true)
            val levelOk = level.isNullOrBlank() || panen.jenis_panen.equals(level, ignoreCase = true)
            fcbaOk && afdOk && kemOk && levelOk
        }.toList()
    }

    suspend fun addLocalPanen(context: Context, harvest: HarvestingDto) {
        // Enrichment runs before the mutex is taken, so the lock is held only for the read and
        // write.
        val enrichedPanen = enrichHarvestingName(context, harvest)
        mutex.withLock {
            val list = readPanenUnlocked(context).toMutableList()
            list += enrichedPanen
            writePanenUnlocked(context, list)
        }
        // Jeda singkat sebelum menjadwalkan sinkronisasi
        kotlinx.coroutines.delay(500)
        // Sync is scheduled only after the write has finished and the lock is released.
        PanenSyncScheduler.enqueueOneTime(context)
    }

}

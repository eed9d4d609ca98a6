package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.TphDto
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PanenLocalStore {

  private var cachedPanen: List<HarvestingDto>? = null
  private var cachedTph: List<TphDto>? = null
  private var cachedEmployees: List<Map<String, Any?>>? = null
  private var cachedEmployeesMap: Map<String, String>? = null

  fun getMemoryCachedTph(): List<TphDto>? {
    return cachedTph
  }


  private val mutex = Mutex()
  private val gson = Gson()


  private val trailingDigitsRegex = Regex("(\\d+)$")
  private val allDigitsRegex = Regex("\\d+")

  private fun normalizeOptionalAll(value: String?): String {
    val clean = value?.trim().orEmpty()
    // "ALL" and "Semua", in any case, give the same empty string as blank or null input.
    return if (clean.equals("ALL", ignoreCase = true) || clean.equals("Semua", ignoreCase = true)) "" else clean
  }


  // Load pakai mutex
  suspend fun loadLocalPanen(context: Context): List<HarvestingDto> {

    // 1. Return cache RAM instan jika ada
    cachedPanen?.let { return it }

    // 2. Tunggu antrean menulis (kalau ada)
    return mutex.withLock {
      readPanenUnlocked(context)
    }
  }

  // readPanenUnlocked untuk baca disk di background thread
  private suspend fun readPanenUnlocked(context: Context): List<HarvestingDto> = withContext(Dispatchers.IO) {

    val file = File(File(context.filesDir, "sync_cache"), "panen_local.json")

    if (!file.exists()) {
      val empty = mutableListOf<HarvestingDto>()
      // Caching the empty list stops later loads from touching disk until a save.
      cachedPanen = empty
      return@withContext empty
    }

    val json = file.readText()
    val type = object : TypeToken<MutableList<HarvestingDto>>() {}.type

    // Parse JSON di thread IO
    val list = gson.fromJson<MutableList<HarvestingDto>>(json, type) ?: mutableListOf()


    cachedPanen = list
    return@withContext list
  }

  // Save pakai mutex agar penulisan tidak saling tumpang tindih
  suspend fun saveLocalPanen(context: Context, list: List<HarvestingDto>): Result<Unit> = mutex.withLock {
    writePanenUnlocked(context, list)
  }

  fun getLocalPanenLastModified(context: Context): Long {
    val file = File(File(context.filesDir, "sync_cache"), "panen_local.json")
    return if (file.exists()) file.lastModified() else 0L
  }

  private suspend fun writePanenUnlocked(context: Context, list: List<HarvestingDto>): Result<Unit> = withContext(
    Dispatchers.IO
  ) {
    try {

      // The copy keeps later changes to the caller's list out of the cache.
      val memorySnapshot = ArrayList(list)
      // The cache takes the new list before the disk write, so it holds it even if the write
      // throws.
      cachedPanen = memorySnapshot

      val file = File(File(context.filesDir, "sync_cache"), "panen_local.json")
      file.parentFile?.mkdirs()
      // serializeNulls writes null fields as explicit nulls rather than omitting them.
      val json = com.google.gson.GsonBuilder().serializeNulls().create().toJson(memorySnapshot)
      file.writeText(json)

      Result.success(Unit)
    } catch (e: Exception) {
      android.util.Log.e("StoreAPI", "Gagal menulis panen: ${e.message}")
      Result.failure(e)
    }
  }


  /**
   * Removes only synced records (positive id, status not Draft) dated before the current month,
   * and only from day 6 onward; their image file is deleted too. On 6 March a synced record dated
   * 28 Feb goes, on 5 March it stays. Unparseable or missing dates are kept.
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

      if (!isSynced) return@removeAll false

      val itemDate = runCatching { sdf.parse(item.tanggal ?: "") }.getOrNull() ?: return@removeAll false
      val calItem = Calendar.getInstance().apply { time = itemDate }
      val yearItem = calItem.get(Calendar.YEAR)
      val monthItem = calItem.get(Calendar.MONTH)

      val isPreviousMonthOrOlder = (yearItem < yearSys || (yearItem == yearSys && monthItem < monthSys))

      if (isPreviousMonthOrOlder) {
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

}

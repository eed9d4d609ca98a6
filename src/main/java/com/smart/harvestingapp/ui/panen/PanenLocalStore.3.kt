package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.network.TphDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PanenLocalStore {
    private val gson: Gson = Gson()
    private val mutex = Mutex()


    suspend fun importLocalPanen(context: Context, jsonText: String): PanenImportResult {
        val cleanJson = jsonText.trim()
        if (cleanJson.isBlank()) {
            throw IllegalArgumentException("File kosong atau tidak valid")
        }
        val type = object : TypeToken<List<HarvestingDto>>() {}.type
        val importedRows = try {
            // A JSON literal null parses to null, so orEmpty turns it into an empty list; any
            // parse error is rethrown as IllegalArgumentException.
            gson.fromJson<List<HarvestingDto>>(cleanJson, type).orEmpty()
        } catch (t: Throwable) {
            throw IllegalArgumentException("Format file JSON hasil panen tidak valid")
        }
        // An empty array returns zero counts without taking the lock or scheduling a sync.
        if (importedRows.isEmpty()) {
            return PanenImportResult(0, 0, 0)
        }

        var inserted = 0
        var replaced = 0
        var skipped = 0

        // The lock spans read, merge and write so concurrent imports or loads cannot interleave
        // and drop rows.
        val result = mutex.withLock {
            val list = readPanenUnlocked(context).toMutableList()
            val indexByKey = mutableMapOf<String, Int>()

            list.forEachIndexed { index, dto ->
                val key = panenImportKey(dto)
                if (key.isNotBlank()) {
                    // If stored rows share a key, the last one wins the index.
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
                        val merged = mergeUploadedPanen(list[existingIndex], clean)
                        list[existingIndex] = enrichHarvestingName(context, merged)
                        replaced += 1
                    } else {
                        list.add(enrichHarvestingName(context, clean))
                        // Indexing new rows makes a later duplicate in the same file merge into
                        // this one and count as replaced.
                        indexByKey[key] = list.lastIndex
                        inserted += 1
                    }
                }
            }

            // A failed write is ignored here; the counts are still reported.
            writePanenUnlocked(context, list)
            PanenImportResult(inserted, replaced, skipped)
        }

        // Sync is queued only after the lock is released, and only when rows changed.
        if (result.inserted > 0 || result.replaced > 0) {
            PanenSyncScheduler.enqueueOneTime(context)
        }

        return result
    }


    suspend fun loadCachedTph(context: Context): List<TphDto> = withContext(Dispatchers.IO) {
        mutex.withLock { loadCachedTphBlock(context) }
    }

}

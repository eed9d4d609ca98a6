package com.smart.harvestingapp.ui.panen

import android.content.Context

import com.smart.harvestingapp.data.network.HarvestingDto

import java.io.File

import kotlin.Result
import kotlin.text.Charsets

// Prunes old records, updates the in-memory cache and writes the list to sync_cache/panen_local.json.
fun writePanenUnlockedBlock(list: List<HarvestingDto>, context: Context): Result<Unit> {
    // Copy first, so pruning never changes the caller's list.
    val prunedList = list.toMutableList()
    PanenLocalStore.pruneOldRecords(prunedList)

    // The cache is set before the file write, so it holds the pruned list even if writing fails.
    PanenLocalStore.cachedPanen = prunedList

    // I/O errors come back as a failed Result instead of being thrown.
    return runCatching {
        val dir = File(context.filesDir, "sync_cache")
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, "panen_local.json")

        file.bufferedWriter(Charsets.UTF_8).use { writer ->
            PanenLocalStore.gson.toJson(prunedList, writer)
        }
    }
}

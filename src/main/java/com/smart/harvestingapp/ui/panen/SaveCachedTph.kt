package com.smart.harvestingapp.ui.panen

import android.content.Context

import com.smart.harvestingapp.data.network.TphDto

import java.io.File

fun saveCachedTph(list: List<TphDto>, context: Context): Result<Unit> {
    // The memory cache is set first, so it keeps the new list even if the file write fails.
    PanenLocalStore.cachedTph = list
    return try {
        val dir = File(context.filesDir, "sync_cache").apply { if (!exists()) mkdirs() }
        val file = File(dir, "tph.json")
        file.writeText(PanenLocalStore.gson.toJson(list))
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }
}
